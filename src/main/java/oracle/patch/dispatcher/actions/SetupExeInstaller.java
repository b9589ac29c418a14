/*
 * Performs a silent, software-only install of the target home by running setup.exe, serialized
 * across parallel jobs by a lock on the MultiJobSupport class. The command line is built from the
 * target home, the target base, the edition prefix and the install-account type. Any earlier
 * setup.log in the install directory is backed up first. The process output then goes to
 * setup.log, with keepJobUpdated as a listener. Afterwards a log path found in the output is
 * copied into the install directory, and a failed run raises PATCH109 naming that log.
 */
package oracle.patch.dispatcher.actions;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.patch.config.InstallSettings;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.def.ProcessPatchJobAction;
import oracle.patch.helpers.MultiJobSupport;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.pojo.InstallDetails;
import oracle.patch.pojo.PatchDirectory;
import oracle.patch.pojo.PatchJob;
import oracle.patch.utils.errors.PATCH109;

public class SetupExeInstaller extends ProcessPatchJobAction {
    /**
     * Target home path string, read once at construction; it locates setup.exe and becomes the
     * ORACLE_HOME argument.
     */
    private final String targetHome;
    /**
     * Install working directory, which holds setup.log and the copied install log.
     */
    private final Path installDir;

    public static final String ORACLE_HOME_USER_KEY = "ORACLE_SVCUSER";
    public static final String ORACLE_HOME_USER_TYPE_KEY = "ORACLE_SVCUSER_TYPE";


    public SetupExeInstaller(final PatchConfig config, final PatchJob job, final UpgLogger jobLogger) {
        super(config, job, jobLogger, ExecutionEnv.SelectDB.TARGET);
        this.targetHome = config.getTargetHome();
        this.installDir = config.getPath(PatchDirectory.INSTALL_DIR);
    }


	/**
	 * Run the Windows setup.exe
	 */
    @Override
    public boolean executePatchStage() throws CommonException {
        // We are running in parallel so we need to lock to make sure we do not step on a toe with another target OH
        updateMessage(lang.txt("LOCK_WAIT"));
        logger.infoBoth("LOCK_WAIT");
        final boolean runSetup;
        // Locking on the class object blocks every instance in this JVM, and any other code that
        // synchronizes on MultiJobSupport.class, until setup finishes; LOCK_WAIT is reported first
        // so a blocked job shows why it is waiting.
        synchronized (MultiJobSupport.class) {
            runSetup = runSetup();
        }
        return runSetup;
    }

	/*
	 * Run patch setup
	 */
	private boolean runSetup() throws CommonException {

        updateMessage(lang.txt("GI_MSG"));
        logger.infoBoth("GI_MSG");

        final InstallSettings ohSettings = config.getTargetHomeSettings();
        final DbEdition edition = ohSettings.getTargetEdition();

        logger.infoBoth("GI_LOG_EDITION", targetHome, edition.getVal());

        // setup.exe is expected directly in the target home root.
        final Path setupExe = Paths.get(targetHome, "setup.exe");
        final List<String> commandLine = new ArrayList<>();
        commandLine.add(setupExe.toString());
        commandLine.add("ORACLE_HOME=" + targetHome);
        commandLine.add("ORACLE_BASE=" + config.getTargetBase());
        commandLine.add("oracle.install.option=INSTALL_DB_SWONLY");
        // The edition prefix is what setup.exe receives, while getVal is used only in the log line
        // above.
        commandLine.add("oracle.install.db.InstallEdition=" + edition.getPrefix());

        final InstallDetails installDetails = ohSettings.getInstallAccount();
        logger.info(lang.entxt("LOG_ONE_VALUE", installDetails));

        // VIRTUAL and BUILT_IN each set both account flags to opposite values, and USER clears
        // both and adds the user name; any other value adds no account arguments, so setup.exe
        // falls back to its own defaults.
        switch (installDetails.installAccount) {
            case VIRTUAL:
                // virtual account
                commandLine.add("oracle.install.IsBuiltInAccount=false");
                commandLine.add("oracle.install.IsVirtualAccount=true");
                break;
            case BUILT_IN:
                // built-in account
                commandLine.add("oracle.install.IsBuiltInAccount=true");
                commandLine.add("oracle.install.IsVirtualAccount=false");
                break;
            case USER:
                // user has been selected, we need to pass it to the setup.exe
                commandLine.add("oracle.install.IsBuiltInAccount=false");
                commandLine.add("oracle.install.IsVirtualAccount=false");
                commandLine.add("oracle.install.OracleHomeUserName=" + installDetails.user);
                break;
            default:
                break;
        }
        // -silent comes after all key=value settings.
        commandLine.add("-silent");

        progress.updateProgressPercentage(10);
        progress.addProgressEvent(CommonProgressStatus.FINISHED,
                lang.entxt("SETUP_EXE_COMMAND_LINE"), commandLine.toString());

        // Back up previously generated setup logs
        final Path outputDest = installDir.resolve("setup.log");
        // The backup must happen before the run because the new output is written to the same
        // setup.log path.
        Utilities.backupFile(outputDest, logger);
        progress.updateProgressPercentage(30);
        progress.addProgressEvent(CommonProgressStatus.FINISHED,
                lang.entxt("BACKUP"), commandLine.toString());

        logger.infoBoth("SEI_INSTALL", targetHome);

        // keepJobUpdated is the only Consumer<String> listener passed to the run, keeping the
        // job's status alive during a long install.
        final ExecuteProcess.ProcessResult result
                = process.doCmds(commandLine, null, outputDest.toString(),
                Collections.singletonList((Consumer<String>) this::keepJobUpdated));
        progress.updateProgressPercentage(80);
        progress.addProgressEvent(CommonProgressStatus.FINISHED, lang.entxt("RUN_SETUP_EXE"),
                commandLine.toString());

        // The multiline pattern matches whole lines that hold only a token ending in .log,
        // trimming surrounding spaces; for example the line "  C:\x\install.log " captures
        // "C:\x\install.log". It is searched before the success check, so the log is copied even
        // for a failed install.
        final Optional<Path> installLogFile = PatchUtilities.findAndCopy(
                job, Pattern.compile("^\\s*(.*\\.log)\\s*$", Pattern.MULTILINE),
                result, installDir, setupExe, logger);
        progress.addProgressEvent(CommonProgressStatus.FINISHED,
                lang.entxt("COPY_THE_GENERATED_LOG_FILE"), "");
        if (!result.wasSuccessful()) {
            // If no log path was found in the output, the install directory is reported instead.
            throw new PATCH109(targetHome, installLogFile.orElse(installDir), setupExe, result.getRawOutput());
        }
        logger.infoBoth("GI_INSTALL_SUCCESS", targetHome);
        return true;
    }
}
