package oracle.commons.config;

import java.util.Objects;

import oracle.commons.helpers.Utilities;

import org.apache.commons.cli.Option;

/**
 * Command line option of the utilities.
 *
 * The options both utilities take stand here as static fields; each utility adds its own in a
 * subclass ({@code UpgradeCliOption}, {@code PatchCliOption}), whose {@code values()} collects the
 * static fields of the subclass and of this class.
 */
public class CliOption {

    /** Configuration file of the jobs. */
    public static final CliOption CONFIG = new CliOption("config", Arg.REQUIRED, "CLI_OPT_CONFIG");
    /** Configuration given on the command line instead of a file. */
    public static final CliOption CONFIG_VALUES = new CliOption("config_values", Arg.REQUIRED, "CLI_OPT_CONFIG_VALUES");
    /** File of internal settings which override the system parameters. */
    public static final CliOption SETTINGS = new CliOption("settings", Arg.REQUIRED, "CLI_OPT_SETTINGS");
    /** Mode in which the jobs run. */
    public static final CliOption MODE = new CliOption("mode", Arg.REQUIRED, "CLI_OPT_MODE");
    /** Run without the interactive console. */
    public static final CliOption NOCONSOLE = new CliOption("noconsole", Arg.NONE, "CLI_OPT_NOCONSOLE");
    /** Run with the interactive console (the default). */
    public static final CliOption CONSOLE = new CliOption("console", Arg.NONE, "CLI_OPT_CONSOLE");
    /** Write the debug messages too. */
    public static final CliOption DEBUG = new CliOption("debug", Arg.NONE, "CLI_OPT_DEBUG");
    /** Show the build information. */
    public static final CliOption VERSION = new CliOption("version", Arg.NONE, "CLI_OPT_VERSION");
    /** Show the help text. */
    public static final CliOption HELP = new CliOption("help", Arg.NONE, "CLI_OPT_HELP");
    /** Open the keystore console. */
    public static final CliOption LOAD_PASSWORD = new CliOption("load_password", Arg.NONE, "CLI_OPT_LOAD_PASSWORD");
    /** Load the credentials of the Windows services; optionally the SIDs whose credential is loaded. */
    public static final CliOption LOAD_WIN_CREDENTIAL = new CliOption("load_win_credential", Arg.OPTIONAL,
            "CLI_OPT_LOAD_WIN_CREDENTIAL");
    /** Pack the logs and configuration files of the jobs. */
    public static final CliOption ZIP = new CliOption("zip", Arg.NONE, "CLI_OPT_ZIP");
    /** SIDs (comma separated) whose files are packed. */
    public static final CliOption SID = new CliOption("sid", Arg.REQUIRED, "CLI_OPT_SID");
    /** File or folder where the packed files go. */
    public static final CliOption ZIP_DESTINATION = new CliOption("zip_destination", Arg.REQUIRED, "CLI_OPT_ZIP_DESTINATION");
    /** Files left out of the pack (separated by two commas). */
    public static final CliOption ZIP_EXCLUSION_LIST = new CliOption("zip_exclusion_list", Arg.REQUIRED,
            "CLI_OPT_ZIP_EXCLUSION_LIST");
    /** Clear the recovery data kept between runs. */
    public static final CliOption CLEAR_RECOVERY_DATA = new CliOption("clear_recovery_data", Arg.NONE,
            "CLI_OPT_CLEAR_RECOVERY_DATA");
    /** Take jobs back through their restore actions. */
    public static final CliOption RESTORE = new CliOption("restore", Arg.NONE, "CLI_OPT_RESTORE");
    /** Job numbers (comma separated) which -restore or -clear_recovery_data work on. */
    public static final CliOption JOBS = new CliOption("jobs", Arg.REQUIRED, "CLI_OPT_JOBS");
    /** Write a sample configuration file. */
    public static final CliOption CREATE_SAMPLE_FILE = new CliOption("create_sample_file", Arg.OPTIONAL_MANY,
            "CLI_OPT_CREATE_SAMPLE_FILE");
    /** List the checks, or the one named. */
    public static final CliOption LIST_CHECKS = new CliOption("list_checks", Arg.OPTIONAL, "CLI_OPT_LIST_CHECKS");
    /** Show the error codes, or the one named. */
    public static final CliOption ERROR_CODE = new CliOption("error_code", Arg.OPTIONAL, "CLI_OPT_ERROR_CODE");

    /**
     * How many values an option takes.
     */
    public enum Arg {
        /** a flag */
        NONE,
        /** exactly one value */
        REQUIRED,
        /** zero or one value */
        OPTIONAL,
        /** zero or more values */
        OPTIONAL_MANY
    }

    private final String val;
    private final Arg arg;
    private final String descriptionKey;

    /**
     * @param val name of the option, without the leading dash
     */
    protected CliOption(String val) {
        this(val, Arg.NONE, null);
    }

    /**
     * @param val            name of the option, without the leading dash
     * @param arg            values it takes
     * @param descriptionKey message key of its description in the help table
     */
    protected CliOption(String val, Arg arg, String descriptionKey) {
        this.val = Objects.requireNonNull(val);
        this.arg = Objects.requireNonNull(arg);
        this.descriptionKey = descriptionKey;
    }

    /**
     * @return name of the option, without the leading dash
     */
    public String val() {
        return val;
    }

    /**
     * @return the values the option takes
     */
    public Arg getArg() {
        return arg;
    }

    /**
     * @return message key of the description of the option, null when it has none
     */
    public String getDescriptionKey() {
        return descriptionKey;
    }

    /**
     * @param description description shown in the help table
     * @return the option as the command line parser takes it
     */
    public Option toOption(String description) {
        Option.Builder builder = Option.builder(val).desc(description);
        switch (arg) {
            case REQUIRED:
                builder.hasArg();
                break;
            case OPTIONAL:
                builder.hasArg().optionalArg(true);
                break;
            case OPTIONAL_MANY:
                builder.hasArgs().optionalArg(true);
                break;
            case NONE:
            default:
                break;
        }
        return builder.build();
    }

    /**
     * @return the options both utilities take
     */
    public static CliOption[] values() {
        return Utilities.getStaticFields(CliOption.class, CliOption.class, CliOption[]::new);
    }

    @Override
    public String toString() {
        return "-" + val;
    }
}
