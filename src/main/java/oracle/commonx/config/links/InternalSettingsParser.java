package oracle.commonx.config.links;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonGear;
import oracle.commons.pojo.CommonParameter;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.ConfigurationError;

/**
 * Reads the internal settings of the run, the system parameters that control some behaviours of the utility
 * (timers, retries, limits): the defaults shipped with the utility (the bundle
 * {@code resources.<utility>.config.internal_settings}, one {@code <parameter name>=<value>} entry per
 * parameter), overridden by the file given with -settings. A parameter the file gives that the utility does
 * not know is reported and left aside; a parameter without value stops the start.
 *
 * @param <SYSTEM_PARAMETER> system parameters of the utility
 * @param <GEAR>             gear of the utility
 */
public abstract class InternalSettingsParser<SYSTEM_PARAMETER extends Enum<SYSTEM_PARAMETER> & CommonParameter,
        GEAR extends CommonGear<?, SYSTEM_PARAMETER, ?, ?>> extends CLILink<GEAR> {

    /** Name of the internal settings when -settings is not given. */
    static final String DEFAULT_SETTINGS = "default";
    static final String SAMPLE_SETTINGS_FILE = "sample_settings.cfg";

    protected final Language lang = Language.getInstance();

    @Override
    public void process(GEAR gear) {
        final UpgLogger logger = gear.getLogger();
        logger.debug(getClass().getName());
        final Properties defaults = defaultSettings();
        final Properties custom = customSettings(gear.getInternalConfigFile());
        final List<String> known = new ArrayList<>();
        for (SYSTEM_PARAMETER parameter : gear.getSystemParameters()) {
            final String name = parameter.getParameterName();
            known.add(name);
            final String value = custom.getProperty(name, defaults.getProperty(name));
            if (value == null || value.trim().isEmpty()) {
                throw new ConfigurationError(lang.txt("ISP_NO_VALUE", name, gear.getInternalConfigFile()));
            }
            gear.getRawSettings().put(parameter, value.trim());
            logger.info(lang.entxt("LOG_TWO_VALUES", name, value.trim()));
        }
        for (String name : custom.stringPropertyNames()) {
            if (!known.contains(name)) {
                logger.warnBoth("ISP_UNKNOWN_PARAMETER", name, gear.getInternalConfigFile());
            }
        }
        customParameterValidation(gear, logger);
        nextLink(gear);
    }

    /**
     * Checks the values of the parameters of the utility itself.
     *
     * @param gear   gear of the run, holding the values read
     * @param logger logger
     */
    protected abstract void customParameterValidation(GEAR gear, UpgLogger logger);

    /**
     * @return the internal settings shipped with the running utility
     */
    static Properties defaultSettings() {
        final String bundleName = String.format("resources.%s.config.internal_settings",
                BootSettings.getOptions().getUtility()
                        .map(utility -> utility.getInternalName().toLowerCase(Locale.ENGLISH))
                        .orElseThrow(IllegalStateException::new));
        final Properties properties = new Properties();
        try {
            final ResourceBundle bundle = ResourceBundle.getBundle(bundleName);
            for (String key : bundle.keySet()) {
                properties.setProperty(key, bundle.getString(key));
            }
        } catch (MissingResourceException e) {
            throw new ConfigurationError(Language.getInstance().txt("ISP_NO_DEFAULTS", bundleName), e);
        }
        return properties;
    }

    private Properties customSettings(String internalConfigFile) {
        final Properties properties = new Properties();
        if (internalConfigFile == null || internalConfigFile.equals(DEFAULT_SETTINGS)) {
            return properties;
        }
        final Path file = Paths.get(internalConfigFile);
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ConfigurationError(lang.txt("OP_READ_FILE_ERROR", file.toAbsolutePath()), e);
        }
        return properties;
    }

    /**
     * Writes the internal settings shipped with the utility to a file that the user may change and give
     * with -settings.
     *
     * @param gear     gear of the run
     * @param fileName the file to write, null for the default name in the current folder
     * @return the file written
     */
    static String createSampleSettingsFile(CommonGear<?, ?, ?, ?> gear, String fileName) {
        final Path file = Paths.get(fileName != null ? fileName : SAMPLE_SETTINGS_FILE).toAbsolutePath();
        final Properties defaults = defaultSettings();
        final List<String> lines = new ArrayList<>();
        lines.add(Language.getInstance().txt("CONFIG_VALUES_COMMENT", BootSettings.utilityName.get()));
        for (CommonParameter parameter : gear.getSystemParameters()) {
            final String name = parameter.getParameterName();
            lines.add(name + "=" + defaults.getProperty(name, ""));
        }
        try {
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ConfigurationError(Language.getInstance().txt("ERROR_WRITING_FILE", file, e.getLocalizedMessage()), e);
        }
        return file.toString();
    }
}
