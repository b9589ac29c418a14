/*
 * Prepares the stage's work folder, writes a configuration file for the patch utility, and starts
 * a java child process with the jar the code runs from. The child gets the target database
 * environment and writes its output to a log in the work folder. A failed result becomes UPG0600
 * naming that log and the error code. The process field is shared with stopNow, which destroys the
 * child processes once the field is set.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import oracle.commons.boot.Utility;
import oracle.commons.helpers.Utilities;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG0600;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Runs the CREATEORACLEHOME stage: the patch utility of the same jar creates the
 * target home in its create_home mode, as a child process, from a configuration
 * written out of the job's entries (target home, folder, patch, download).
 */
public class ExecuteCreateOracleHome extends BackBone implements AutoUpgAction {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    /**
     * Set only in executeStage just before the child starts; while it is null, stopNow does
     * nothing.
     */
    private ExecuteProcess process = null;

    public ExecuteCreateOracleHome(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public boolean executeStage() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // The work folder is the job path registered under CREATEORACLEHOME_DIR.
        final Path workDir = Paths.get(uc.path(UpgradeDirectory.CREATEORACLEHOME_DIR.name()));
        final Path outputDest = workDir.resolve(Utility.AUTOPATCH.getDirName() + "_create_home.log");
        final Path configFile;
        try {
            // createDirectories does not fail when the folder exists; its IOException, or one from
            // writing the file, becomes UPG0600.
            Files.createDirectories(workDir);
            configFile = createConfigFile(workDir);
        } catch (IOException e) {
            throw new UPG0600(e, e.getLocalizedMessage());
        }

        // When no jar path is found, the stage fails with UPG0600 carrying the utility's jar file
        // name.
        final Path jar = Utilities.runningInsideAU(ExecuteCreateOracleHome.class)
                .orElseThrow(() -> new UPG0600(new IOException(Utility.AUTOPATCH.getJarFileName()),
                        Utility.AUTOPATCH.getJarFileName()));
        final List<String> commandLine = new ArrayList<>();
        // The child uses the same Java runtime as this JVM, from java.home/bin/java.
        commandLine.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        commandLine.add("-jar");
        commandLine.add(jar.toString());
        commandLine.add("-patch");
        commandLine.add("-config");
        commandLine.add(configFile.toString());
        commandLine.add("-mode");
        // The mode is the enum name in lower case: CREATE_HOME becomes create_home.
        commandLine.add(DeployMode.CREATE_HOME.name().toLowerCase());
        commandLine.add("-noconsole");
        logger.info(lang.entxt("LOG_ONE_VALUE", commandLine));
        // 10 percent marks that the configuration and command line are ready.
        progress.updateProgressPercentage(10);

        // Any log left by an earlier run at the same path is backed up before the child writes to
        // it.
        Utilities.backupFile(outputDest, logger);
        process = new ExecuteProcess(ExecutionEnv.getEnv(uc, ExecutionEnv.SelectDB.TARGET), logger);
        // The child's output goes to outputDest; doCmds returns once the command ends.
        final ExecuteProcess.ProcessResult result = process.doCmds(commandLine, null, outputDest.toString());
        // The message names the log path and the error code, so the cause can be found in the
        // child's output.
        if (!result.wasSuccessful()) {
            final String msg = lang.txt("LOG_TWO_VALUES", outputDest, result.getErrorCode());
            throw new UPG0600(new IOException(msg), msg);
        }
        progress.updateProgressPercentage(100);
        logger.info(lang.entxt("END"));
        return true;
    }

    /**
     * Writes the configuration of the patch utility for this job
     */
    private Path createConfigFile(Path workDir) throws IOException {
        // The name embeds the SID, e.g. SID DB1 gives create_home_DB1.cfg, so a rerun for the same
        // SID writes to the same file.
        final Path configFile = workDir.resolve("create_home_" + uc.getSID() + ".cfg");
        // Every entry except the log folder is keyed under the utility's prefix, e.g.
        // prefix.sid=DB1.
        final String prefix = Utility.AUTOPATCH.getPrefix();
        final List<String> content = new ArrayList<>();
        content.add(String.format("global.global_log_dir=%s", workDir));
        content.add(String.format("%s.sid=%s", prefix, uc.getSID()));
        content.add(String.format("%s.source_home=%s", prefix, uc.getSourceHome()));
        content.add(String.format("%s.target_home=%s", prefix, uc.getTargetHome()));
        content.add(String.format("%s.folder=%s", prefix, uc.getFolder()));
        content.add(String.format("%s.patch=%s", prefix, uc.getPatch()));
        // The download flag is written as YES or NO.
        content.add(String.format("%s.download=%s", prefix, uc.isDownload() ? "YES" : "NO"));
        // With no open options Files.write creates the file or truncates an existing one.
        Files.write(configFile, content, StandardCharsets.UTF_8);
        return configFile;
    }

    @Override
    public void stopNow() {
        // Only processes started through this ExecuteProcess are destroyed.
        if (process != null) {
            process.destroyAllProcesses();
        }
    }
}
