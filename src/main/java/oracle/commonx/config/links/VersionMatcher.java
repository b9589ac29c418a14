package oracle.commonx.config.links;

import java.util.Map;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CliOption;
import oracle.commons.config.CommonGear;
import oracle.commons.config.Settings;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.ConfigurationError;

/**
 * A run that resumes the jobs of an earlier run must use the build the jobs were started with: their
 * recovery data is only read back by that build. The build of the earlier run is the one its settings
 * recorded; a different build stops the start, unless the recovery data is cleared or the configuration
 * checksum is made anew.
 */
public final class VersionMatcher<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {

    static final String BUILD_VERSION = "build.version";
    static final String BUILD_HASH = "build.hash";

    private final Language lang = Language.getInstance();

    @Override
    public void process(GEAR gear) {
        final UpgLogger logger = gear.getLogger();
        if (gear.isFirstExecution() || gear.isRegenHash() || !Settings.isSettingsDefined()) {
            logger.info(lang.entxt("SKIP", getClass().getName()));
            nextLink(gear);
            return;
        }
        final Map<String, String> previous = Settings.getInstance().getBuild();
        final Map<String, String> current = gear.getBuildInfo();
        final String previousVersion = describe(previous);
        final String currentVersion = describe(current);
        logger.info(lang.entxt("LOG_TWO_VALUES", previousVersion, currentVersion));
        if (previous != null && !previous.isEmpty() && !previousVersion.equals(currentVersion)) {
            final String utilityName = BootSettings.utilityName.get();
            logger.errorBoth("VM_BUILD_MISMATCH", previousVersion, currentVersion, utilityName,
                    CliOption.CLEAR_RECOVERY_DATA);
            throw new ConfigurationError(lang.txt("VM_BUILD_MISMATCH", previousVersion, currentVersion, utilityName,
                    CliOption.CLEAR_RECOVERY_DATA));
        }
        nextLink(gear);
    }

    private static String describe(Map<String, String> buildInfo) {
        if (buildInfo == null) {
            return "N/A";
        }
        final String version = buildInfo.getOrDefault(BUILD_VERSION, "N/A");
        final String hash = buildInfo.get(BUILD_HASH);
        return hash == null ? version : version + " " + hash;
    }
}
