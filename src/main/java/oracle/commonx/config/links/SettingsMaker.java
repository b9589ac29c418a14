package oracle.commonx.config.links;

import java.util.function.Supplier;

import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commons.config.CommonSettings;
import oracle.commons.config.CommonSettingsBuilder;
import oracle.commons.config.Settings;
import oracle.commons.config.parser.FileParser;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.ConfigurationError;

/**
 * Makes the settings of the run out of what the links before it put in the gear, and makes them the
 * current settings of the utility. A run that resumes the jobs of an earlier one keeps the settings read
 * back from its recovery data, with the logger and the console choice of this run.
 *
 * @param <BUILDER>  builder of the settings of the utility
 * @param <GEAR>     gear of the utility
 * @param <SETTINGS> settings of the utility
 */
public final class SettingsMaker<BUILDER extends CommonSettingsBuilder<?, ?, ?, SETTINGS, BUILDER>,
        GEAR extends CommonGear<?, ?, ?, ?>, SETTINGS extends CommonSettings<?, ?, ?>> extends CLILink<GEAR> {

    private final Language lang = Language.getInstance();
    private final BUILDER builder;
    private final Supplier<SETTINGS> currentSettings;

    /**
     * @param builder         builder of the settings
     * @param currentSettings gives the current settings of the utility
     */
    public SettingsMaker(BUILDER builder, Supplier<SETTINGS> currentSettings) {
        this.builder = builder;
        this.currentSettings = currentSettings;
    }

    @Override
    public void process(GEAR gear) {
        final UpgLogger logger = gear.getLogger();
        logger.debug(getClass().getName());
        if (!gear.isFirstExecution() && Settings.isSettingsDefined()) {
            final SETTINGS settings = currentSettings.get();
            settings.setLogger(logger);
            settings.setConsole(gear.isConsole());
            settings.setRestoreJobs(gear.getSystemRestores());
            logger.info(lang.entxt("LOG_ONE_VALUE", settings.getConfigFilePath()));
        } else {
            fill(gear).createAndSet().setRestoreJobs(gear.getSystemRestores());
        }
        nextLink(gear);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private BUILDER fill(GEAR gear) {
        final FileParser parser = gear.getConfigFileParser();
        ((CommonSettingsBuilder) builder).setConfigEntries(gear.getUserConfigs());
        ((CommonSettingsBuilder) builder).setSysParams(gear.getRawSettings());
        builder.setDepMode(gear.getDeployMode())
                .setUpgLogger(gear.getLogger())
                .setDebug(gear.isDebug())
                .setConsole(gear.isConsole())
                .setFollower(gear.isFollower())
                .setLoadPassword(gear.isLoadPassword())
                .setFirstExecution(gear.isFirstExecution())
                .setBuild(gear.getBuildInfo());
        if (gear.getGlobalLogsBase() != null) {
            builder.setGlobalLogsBase(gear.getGlobalLogsBase());
        }
        if (gear.getLogsBase() != null) {
            builder.setGlobalLogsDir(gear.getLogsBase());
        }
        if (gear.getConfigFilesBase() != null) {
            builder.setConfigFilesBase(gear.getConfigFilesBase());
        }
        if (gear.getUserConfigFile() != null) {
            builder.setConfigFilePath(gear.getUserConfigFile());
        }
        if (gear.getUserConfigChecksum() != null) {
            builder.setUserConfigChecksum(gear.getUserConfigChecksum());
        }
        if (gear.getStateFile() != null) {
            builder.setStateFile(gear.getStateFile());
        }
        if (gear.getSqlFileDir() != null) {
            builder.setSqlFileDir(gear.getSqlFileDir());
        }
        if (parser != null) {
            GlobalParametersValidator.getGlobalAction(parser, CommonConfigParameters.beforeAction)
                    .map(GlobalParametersValidator::validateAction)
                    .ifPresent(builder::setBeforeAction);
            GlobalParametersValidator.getGlobalAction(parser, CommonConfigParameters.afterAction)
                    .map(GlobalParametersValidator::validateAction)
                    .ifPresent(builder::setAfterAction);
            final String interval = CommonConfigUtils.getGlobalValue(parser,
                    CommonConfigParameters.progressWritingInterval).orElse(null);
            if (interval != null) {
                try {
                    builder.setProgressWritingInterval(Integer.parseInt(interval.trim()));
                } catch (NumberFormatException e) {
                    throw new ConfigurationError(lang.txt("INVALID_VALUE",
                            CommonConfigParameters.progressWritingInterval.getGlobalKey(), interval), e);
                }
            }
        }
        return builder;
    }
}
