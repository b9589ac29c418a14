/*
 * Holds the upgrade's overrides of the common command-line parser. process lets the inherited
 * processing run, then copies the -preupgrade value from the parsed command line into the gear,
 * where the preupgrade link reads it with getPreupgrade. listChecks builds its text from the
 * check-message bundle, and looks up each check class's CheckInfo annotation to tell whether it is
 * fixable. createSampleConfigFile writes a config file with one global section and one local
 * section. showHelp prints the help text to standard error.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commons.context.Constants;
import oracle.commons.pojo.ResourceKey;
import oracle.commonx.config.CLIParamsVerifier;
import oracle.commonx.config.links.CLIOptionsParser;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.config.UpgradeCliOption;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;

import org.apache.commons.cli.CommandLine;

/**
 * This class extension of CLIOptionsParser handles the upgrade command-line options: the upgrade's own
 * options (-preupgrade), the list of the checks, the sample configuration file and the help text.
 *
 * This utility will use the Language class to create all its log texts
 */
public final class UpgradeOptionsParser extends CLIOptionsParser<UpgradeSettingsGear> {
    /**
     * Name of the file written when the command line does not give one
     */
    static final String DEFAULT_FILE_NAME = "sample_config.cfg";
    /**
     * Package holding the check classes
     */
    private static final String CHECKS_PACKAGE = "oracle.upgrade.commons.dbinspector.checks";
    /**
     * Group 1 is the check name. "CHECK.FOO.RULE" gives FOO, while "CHECK.FOO.ACTION" and
     * "CHECK.A.B.RULE" do not match, since \w excludes dots.
     */
    private static final Pattern CHECK_RULE_KEY = Pattern.compile("^CHECK\\.(\\w+)\\.RULE$");

    private final Language lang = Language.getInstance();

    /**
     * @param args command-line arguments to be passed to this class to be processed.
     */
    public UpgradeOptionsParser(String[] args) {
        super(args, CLIParamsVerifier::new);
    }

    @Override
    public void process(UpgradeSettingsGear gear) {
        super.process(gear);
        CommandLine commandLine = gear.getOptionsList();
        // The command line may be null; in that case, or without the option, the gear's preupgrade
        // value stays unset.
        if (commandLine != null && commandLine.hasOption(UpgradeCliOption.PREUPGRADE.val())) {
            gear.setPreupgrade(commandLine.getOptionValue(UpgradeCliOption.PREUPGRADE.val()));
        }
        nextLink(gear);
    }

    /**
     * Lists the checks the upgrade runs (the one named, if any), as their messages describe them.
     */
    @Override
    protected String listChecks(final UpgradeSettingsGear gear, final String checkName) {
        final ResourceBundle checkMessages = BootSettings.getOptions().getBundle(ResourceKey.CHECK_MESSAGES);
        // The TreeSet sorts names and drops duplicates. The checkName filter ignores case but
        // keeps the bundle's spelling, so "foo" lists FOO. A null name lists every check, and an
        // unknown name gives an empty string.
        final TreeSet<String> names = new TreeSet<>();
        for (String key : Collections.list(checkMessages.getKeys())) {
            Matcher matcher = CHECK_RULE_KEY.matcher(key);
            if (matcher.matches() && (checkName == null || matcher.group(1).equalsIgnoreCase(checkName))) {
                names.add(matcher.group(1));
            }
        }
        final StringBuilder sb = new StringBuilder();
        final String indent = getIndent("Check : ");
        for (String name : names) {
            sb.append("Check : ").append(name).append(Constants.NEW_LINE);
            // The RULE and ACTION keys are built from the name as spelled in the bundle, so both
            // must use the same case.
            sb.append(indent).append("Description : ").append(message(checkMessages, "CHECK." + name + ".RULE"))
                    .append(Constants.NEW_LINE);
            sb.append(indent).append("Fixup Action : ").append(message(checkMessages, "CHECK." + name + ".ACTION"))
                    .append(Constants.NEW_LINE);
            sb.append(indent).append("Manual Fixup or Automatic : ").append(isFixable(name))
                    .append(Constants.NEW_LINE);
            sb.append(Constants.NEW_LINE).append(Constants.NEW_LINE);
        }
        return sb.toString();
    }

    private static String message(ResourceBundle bundle, String key) {
        // A missing key gives "N/A" instead of the MissingResourceException that getString would
        // throw.
        return bundle.containsKey(key) ? bundle.getString(key).trim() : "N/A";
    }

    private static String isFixable(String checkName) {
        try {
            // The class name is the package plus the lower-cased check name, so FOO loads
            // ...checks.foo. Class.forName also initializes that class. A check with no class or
            // no annotation reports "N/A", and otherwise the flag is printed as "true" or "false".
            CheckInfo info = Class.forName(CHECKS_PACKAGE + "." + checkName.toLowerCase(Locale.ENGLISH)).getAnnotation(CheckInfo.class);
            return info == null ? "N/A" : String.valueOf(info.fixable());
        } catch (ClassNotFoundException e) {
            return "N/A";
        }
    }

    /**
     * Writes a sample configuration file of the upgrade, that the user completes before the first run.
     * The values of the database to upgrade are taken from the environment (ORACLE_SID, ORACLE_HOME,
     * TNS_ADMIN) when it defines them.
     */
    @Override
    protected String createSampleConfigFile(String[] taskOptions, Map<String, String> buildInfo, CommandLine commandLine) {
        // The file name comes from the second task option when at least two are given. Otherwise
        // it is sample_config.cfg in the current directory. The path is made absolute so that
        // getParent below is not null.
        final Path configFile = Paths.get(taskOptions != null && taskOptions.length > 1 ? taskOptions[1] : DEFAULT_FILE_NAME)
                .toAbsolutePath();
        final String utilityName = BootSettings.utilityName.get();
        final String prefix = BootSettings.getOptions().getUtility().map(Utility::getPrefix).orElse("upg1");
        final String sid = Constants.ORACLE_SID_ENV != null ? Constants.ORACLE_SID_ENV : "ORCL";
        final String sourceHome = Constants.ORACLE_HOME_ENV != null ? Constants.ORACLE_HOME_ENV
                : Paths.get(Constants.FILE_SEP, "u01", "app", "oracle", "product", "12.2.0", "dbhome_1").toString();
        final String targetHome = Paths.get(Constants.FILE_SEP, "u01", "app", "oracle", "product", "19", "dbhome_1").toString();
        // Logs go in a directory next to the config file, named after the utility with spaces
        // removed and lower-cased; a name "My Tool" gives "mytool".
        final Path logsBase = configFile.getParent().resolve(utilityName.replace(" ", "").toLowerCase());

        final List<String> content = new ArrayList<>();
        content.add(lang.txt("CONFIG_VALUES_COMMENT", utilityName));
        // Copying into a TreeMap writes the build information sorted by key, as comment lines of
        // the form "# key=value".
        new TreeMap<>(buildInfo).forEach((key, value) -> content.add(String.format("# %s=%s", key, value)));
        content.add("");
        content.add(lang.txt("NCS_GLOBAL_PARAMETERS"));
        content.add(String.format("%s=%s", UpgradeConfigParameters.globalLogDir.getGlobalKey(), logsBase.resolve("global")));
        content.add("");
        content.add(lang.txt("NCS_DB_LOCAL_PARAMETERS", sid));
        content.add(local(prefix, UpgradeConfigParameters.logsDirectory, logsBase.resolve("jobs")));
        content.add(local(prefix, UpgradeConfigParameters.sid, sid));
        content.add(local(prefix, UpgradeConfigParameters.sourceHome, sourceHome));
        // The TNS admin line is written only when the environment defines TNS_ADMIN.
        if (Constants.TNS_ADMIN_ENV != null) {
            content.add(local(prefix, UpgradeConfigParameters.sourceTnsAdminDir, Constants.TNS_ADMIN_ENV));
        }
        content.add(local(prefix, UpgradeConfigParameters.targetHome, targetHome));
        content.add(local(prefix, UpgradeConfigParameters.startTime, UpgradeConfigParameters.startTime.getDefaultValue()));
        content.add(local(prefix, UpgradeConfigParameters.upgradeNode, UpgradeConfigParameters.upgradeNode.getDefaultValue()));
        content.add(local(prefix, UpgradeConfigParameters.runUtlrp, UpgradeConfigParameters.runUtlrp.getDefaultValue()));
        content.add(local(prefix, UpgradeConfigParameters.timezoneUpg, "YES"));
        content.add(local(prefix, UpgradeConfigParameters.restoration, UpgradeConfigParameters.restoration.getDefaultValue()));

        try {
            // Files.write creates or truncates the file. A parent directory that does not exist
            // makes it fail, which surfaces as a ConfigurationError.
            Files.write(configFile, content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ConfigurationError(lang.txt("ERROR_WRITING_FILE", configFile, e.getLocalizedMessage()), e);
        }
        StdUtil.println(lang.txt("OP_FILE_CREATED", configFile));
        return configFile.toString();
    }

    private static String local(String prefix, ConfigParameter parameter, Object value) {
        // For example, prefix upg1 with the sid parameter and ORCL gives "upg1.sid=ORCL".
        return String.format("%s.%s=%s", prefix, parameter.getName(), value);
    }

    @Override
    protected void showHelp() {
        StdUtil.errPrintln(lang.txt("AU_HELP_TEXT", Utility.AUTOUPGRADE.getJarFileName()));
    }
}
