package oracle.commonx.config.links;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commons.config.CliOption;
import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commons.config.parser.FileParser;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.utils.errors.ConfigurationError;

import org.apache.commons.cli.CommandLine;

/**
 * Switches the run to a configuration file written from the entries of the -config_values option, when it
 * is given instead of -config.
 * <p>
 * The entries are comma separated {@code <name>=<value>} pairs. A name without a dot is a parameter of the
 * one database of the run (under the prefix of the utility); a name with a dot is written as it is
 * ({@code global.<name>} for a global parameter, {@code <prefix>.<name>} for a database of its own prefix).
 * The file goes under the logs location of the run ({@code config/config_values.cfg}), an earlier one being
 * kept with the date appended.
 */
public final class PreCreateConfigValues<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {

    static final String FILE_NAME = "config_values.cfg";

    private final Language lang = Language.getInstance();

    @Override
    public void process(GEAR gear) {
        final CommandLine optionsList = gear.getOptionsList();
        if (optionsList == null || !optionsList.hasOption(CliOption.CONFIG_VALUES.val())) {
            gear.getLogger().info(lang.entxt("SKIPPING_LINK", getClass().getName()));
            nextLink(gear);
            return;
        }
        if (optionsList.hasOption(CliOption.CONFIG.val())) {
            throw new ConfigurationError(lang.txt("INVALID_VALUE", "-" + CliOption.CONFIG_VALUES.val(),
                    "-" + CliOption.CONFIG.val()));
        }
        final String prefix = BootSettings.getOptions().getUtility().map(Utility::getPrefix).orElse("N/A");
        final Map<String, String> entries = parseEntries(optionsList.getOptionValue(CliOption.CONFIG_VALUES.val()),
                prefix);
        try {
            gear.setUserConfigFile(writeConfigFile(gear, entries).toString());
        } catch (IOException | CommonException e) {
            throw new ConfigurationError(e.getMessage(), e);
        }
        nextLink(gear);
    }

    /**
     * @param configValues value of the option
     * @param prefix       prefix of the database of the run
     * @return the value of each entry, by its key in the configuration file
     * @throws ConfigurationError for an entry that is not {@code <name>=<value>}
     */
    Map<String, String> parseEntries(String configValues, String prefix) {
        final Map<String, String> entries = new LinkedHashMap<>();
        for (String entry : configValues.split(",")) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            final int eq = entry.indexOf('=');
            final String name = eq > 0 ? entry.substring(0, eq).trim().toLowerCase(Locale.ENGLISH) : "";
            final String value = eq > 0 ? entry.substring(eq + 1).trim() : "";
            if (name.isEmpty() || value.isEmpty() || name.startsWith(".") || name.endsWith(".")) {
                throw new ConfigurationError(lang.txt("INVALID_VALUE", "-" + CliOption.CONFIG_VALUES.val(),
                        entry.trim()));
            }
            entries.put(name.contains(".") ? name : prefix + "." + name, value);
        }
        if (entries.isEmpty()) {
            throw new ConfigurationError(lang.txt("INVALID_VALUE", "-" + CliOption.CONFIG_VALUES.val(), configValues));
        }
        return entries;
    }

    private Path writeConfigFile(GEAR gear, Map<String, String> entries) throws IOException, CommonException {
        final List<String> content = new ArrayList<>();
        content.add(lang.txt("CONFIG_VALUES_COMMENT", BootSettings.utilityName.get()));
        entries.forEach((key, value) -> content.add(key + "=" + value));

        final FileParser parser = FileParser.newByteInstance(
                String.join(Constants.NEW_LINE, content).getBytes(StandardCharsets.UTF_8), true);
        CommonConfigUtils.setDefaultLocation(parser, gear);
        final Path baseDir = CommonConfigUtils.getLogsLocation(parser, gear, false).toAbsolutePath();
        if (!entries.containsKey(CommonConfigParameters.globalLogDir.getGlobalKey())
                && !gear.isGlobalLogDirSet()) {
            content.add(CommonConfigParameters.globalLogDir.getGlobalKey() + "=" + baseDir);
        }
        final Path configFile = baseDir.resolve("config").resolve(FILE_NAME);
        CommonConfigUtils.makeConfigFile(configFile.toString(),
                new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        Files.createDirectories(configFile.getParent());
        Utilities.writeAryToFile(configFile, content);
        gear.getLogger().info(lang.entxt("LOG_ONE_VALUE", configFile));
        return configFile;
    }
}
