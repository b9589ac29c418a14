package oracle.commonx.config.links;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CliOption;
import oracle.commons.config.CommonGear;
import oracle.commons.context.Constants;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.CLIParamsVerifier;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.errors.BootStopRequest;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.config.UpgradeCliOption;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;

/**
 * First link of the start of a utility: reads the command line into the gear.
 * <p>
 * The options that only ask for information (-help, -version, -error_code, -list_checks,
 * -create_sample_file) are answered here and end the start. The others set the gear: the configuration
 * file, the mode, the console, the debug output and the other tasks the run does instead of running jobs
 * (packing the logs, the keystore console, the Windows credentials, clearing the recovery data, restoring
 * jobs). A run that names no such task must give a mode, and the upgrade utility a configuration. The keystore
 * console, the Windows credentials and the restore work out the configuration of the jobs as an analysis
 * does, when no mode is given.
 * <p>
 * Each utility gives what differs: its checks, its sample configuration file and its help text.
 *
 * @param <GEAR> gear of the utility
 */
public abstract class CLIOptionsParser<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {

    /** Kind of sample file of the configuration (the default kind). */
    static final String SAMPLE_CONFIG = "config";
    /** Kind of sample file of the internal settings. */
    static final String SAMPLE_SETTINGS = "settings";

    private final Language lang = Language.getInstance();
    private final String[] args;
    private final Function<String[], ? extends CLIParamsVerifier> verifierFactory;

    /**
     * @param args            command line arguments
     * @param verifierFactory makes the verifier of the arguments
     */
    protected CLIOptionsParser(String[] args, Function<String[], ? extends CLIParamsVerifier> verifierFactory) {
        this.args = args == null ? new String[0] : args.clone();
        this.verifierFactory = verifierFactory;
    }

    /**
     * Reads the command line into the gear; the subclass hands the gear on.
     *
     * @param gear gear of the run
     * @throws BootStopRequest   when an information option was answered
     * @throws ConfigurationError when the command line is wrong
     */
    @Override
    public void process(GEAR gear) {
        final CLIParamsVerifier verifier = verifierFactory.apply(args);
        final CommandLine commandLine = verifier.parse().orElseThrow(
                () -> new ConfigurationError(String.join(Constants.NEW_LINE, verifier.getErrors())));
        gear.setOptionsList(commandLine);
        gear.setDebug(commandLine.hasOption(CliOption.DEBUG.val()));
        if (gear.isDebug()) {
            StdUtil.errPrintln(getClass().getName());
        }

        answerInformationOptions(gear, verifier, commandLine);

        gear.setConsole(!commandLine.hasOption(CliOption.NOCONSOLE.val()));
        if (commandLine.hasOption(CliOption.CONFIG.val())) {
            gear.setUserConfigFile(commandLine.getOptionValue(CliOption.CONFIG.val()));
        }
        if (commandLine.hasOption(CliOption.MODE.val())) {
            gear.setDeployMode(toDeployMode(commandLine.getOptionValue(CliOption.MODE.val())));
        }
        gear.setZip(commandLine.hasOption(CliOption.ZIP.val()));
        gear.setLoadPassword(commandLine.hasOption(CliOption.LOAD_PASSWORD.val()));
        gear.setLoadWinCredential(commandLine.hasOption(CliOption.LOAD_WIN_CREDENTIAL.val()));
        gear.setDisableRecovery(commandLine.hasOption(CliOption.CLEAR_RECOVERY_DATA.val()));
        gear.setRemoveJobs(gear.isDisableRecovery() && commandLine.hasOption(CliOption.JOBS.val()));
        if (commandLine.hasOption(CliOption.RESTORE.val())) {
            gear.setSystemRestore(true);
            gear.setSystemRestores(toJobNumbers(commandLine));
        }
        checkTask(gear, commandLine);
        if (gear.getDeployMode() == null
                && (gear.isLoadPassword() || isWindowsCredentialTask(gear) || gear.isSystemRestore())) {
            // these tasks work out the configuration of the jobs as an analysis does
            gear.setDeployMode(DeployMode.ANALYZE);
        }
    }

    private void answerInformationOptions(GEAR gear, CLIParamsVerifier verifier, CommandLine commandLine) {
        if (commandLine.hasOption(CliOption.HELP.val())) {
            showHelp();
            final StringWriter table = new StringWriter();
            new HelpFormatter().printOptions(new PrintWriter(table), HelpFormatter.DEFAULT_WIDTH,
                    verifier.getOptions(), HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD);
            StdUtil.errPrintln(table.toString());
            throw new BootStopRequest();
        }
        if (commandLine.hasOption(CliOption.VERSION.val())) {
            new TreeMap<>(gear.getBuildInfo()).forEach((key, value) -> StdUtil.println(key + " " + value));
            throw new BootStopRequest();
        }
        if (commandLine.hasOption(CliOption.ERROR_CODE.val())) {
            lang.createErrorList(commandLine.getOptionValue(CliOption.ERROR_CODE.val())).forEach(StdUtil::println);
            throw new BootStopRequest();
        }
        if (commandLine.hasOption(CliOption.LIST_CHECKS.val())) {
            StdUtil.println(listChecks(gear, commandLine.getOptionValue(CliOption.LIST_CHECKS.val())));
            throw new BootStopRequest();
        }
        if (commandLine.hasOption(CliOption.CREATE_SAMPLE_FILE.val())) {
            final String[] taskOptions = commandLine.getOptionValues(CliOption.CREATE_SAMPLE_FILE.val());
            final String kind = taskOptions == null || taskOptions.length == 0 ? SAMPLE_CONFIG
                    : taskOptions[0].toLowerCase(Locale.ENGLISH);
            if (kind.equals(SAMPLE_SETTINGS)) {
                final String file = InternalSettingsParser.createSampleSettingsFile(gear,
                        taskOptions.length > 1 ? taskOptions[1] : null);
                StdUtil.println(lang.txt("OP_FILE_CREATED", file));
            } else if (kind.equals(SAMPLE_CONFIG)) {
                createSampleConfigFile(taskOptions, gear.getBuildInfo(), commandLine);
            } else {
                throw new ConfigurationError(lang.txt("INVALID_VALUE", CliOption.CREATE_SAMPLE_FILE, taskOptions[0]));
            }
            throw new BootStopRequest();
        }
    }

    private DeployMode toDeployMode(String mode) {
        try {
            final DeployMode deployMode = DeployMode.valueOf(mode.trim().toUpperCase(Locale.ENGLISH));
            if (deployMode.isModeSupported()) {
                return deployMode;
            }
        } catch (IllegalArgumentException e) {
            // reported below
        }
        throw new ConfigurationError(lang.txt("INVALID_VALUE", CliOption.MODE, mode));
    }

    private List<Integer> toJobNumbers(CommandLine commandLine) {
        if (!commandLine.hasOption(CliOption.JOBS.val())) {
            throw new ConfigurationError(lang.txt("CPV_OPTION_REQUIRED", CliOption.JOBS, CliOption.RESTORE));
        }
        final String jobs = commandLine.getOptionValue(CliOption.JOBS.val());
        final List<Integer> numbers = new ArrayList<>();
        for (String job : jobs.split(",")) {
            try {
                numbers.add(Integer.parseInt(job.trim()));
            } catch (NumberFormatException e) {
                throw new ConfigurationError(lang.txt("INVALID_VALUE", CliOption.JOBS, jobs), e);
            }
        }
        return Collections.unmodifiableList(numbers);
    }

    /**
     * A run that names no task of its own needs a mode; the upgrade utility reads its jobs from a
     * configuration (a file, the configuration values or the pre-upgrade entries).
     */
    private void checkTask(GEAR gear, CommandLine commandLine) {
        final boolean otherTask = gear.isZip() || gear.isLoadPassword() || isWindowsCredentialTask(gear)
                || gear.isDisableRecovery() || gear.isSystemRestore();
        if (gear.getDeployMode() == null && !otherTask) {
            throw new ConfigurationError(lang.txt("CPV_OPTION_REQUIRED", CliOption.MODE,
                    BootSettings.utilityName.get()));
        }
        final boolean configGiven = commandLine.hasOption(CliOption.CONFIG.val())
                || commandLine.hasOption(CliOption.CONFIG_VALUES.val())
                || commandLine.hasOption(UpgradeCliOption.PREUPGRADE.val());
        if (BootSettings.isAutoUpgrade() && !configGiven) {
            throw new ConfigurationError(lang.txt("CPV_OPTION_REQUIRED", CliOption.CONFIG,
                    BootSettings.utilityName.get()));
        }
    }

    /**
     * The Windows credentials are loaded on Windows only; elsewhere the option does nothing.
     */
    private static boolean isWindowsCredentialTask(CommonGear<?, ?, ?, ?> gear) {
        return gear.isLoadWinCredential() && Constants.IS_WINDOWS;
    }

    /**
     * @param label a label of the lists written by the utility
     * @return as many blanks as the label is long, to align the lines under it
     */
    protected String getIndent(String label) {
        return String.join("", Collections.nCopies(label.length(), " "));
    }

    /**
     * @param gear      gear of the run
     * @param checkName the check to describe, null for all of them
     * @return the description of the checks of the utility
     */
    protected abstract String listChecks(GEAR gear, String checkName);

    /**
     * Writes the sample configuration file of the utility.
     *
     * @param taskOptions the values of the sample file option: the kind of file, then optionally the file name
     * @param buildInfo   build information of the utility
     * @param commandLine the command line
     * @return the file written
     */
    protected abstract String createSampleConfigFile(String[] taskOptions, Map<String, String> buildInfo,
                                                     CommandLine commandLine);

    /**
     * Shows the help text of the utility.
     */
    protected abstract void showHelp();
}
