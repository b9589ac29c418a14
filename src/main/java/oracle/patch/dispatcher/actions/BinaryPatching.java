/*
 * Applies the job's binary patches to the target home by running OPatch once per patch, under a
 * lock on MultiJobSupport.class so that concurrent jobs in this JVM never run OPatch at the same
 * time. executePatchStage posts the wait message, takes the lock and calls runOPatch. runOPatch
 * builds an apply or napply command for each patch, streams the output through keepJobUpdated,
 * writes it to a per-patch log, advances progress and copies OPatch's own log. The first failing
 * patch stops the loop with PATCH111, so the patches after it are not applied.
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
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.def.ProcessPatchJobAction;
import oracle.patch.helpers.MultiJobSupport;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.patchzip.MergePatchInventory;
import oracle.patch.patchzip.Patchable;
import oracle.patch.pojo.PatchDirectory;
import oracle.patch.pojo.PatchJob;
import oracle.patch.utils.errors.PATCH111;

/**
 * This action runs OPatch against the target Oracle home, one patch at a
 * time. It uses napply with the extracted patch location for a merge patch.
 */
public class BinaryPatching extends ProcessPatchJobAction {

  /**
   * Per-job OPatch output directory; its parent is passed to OPatch as the custom log directory.
   */
  private final Path oPatchDir;

  public BinaryPatching(PatchConfig config, PatchJob job, UpgLogger jobLogger) {
    super(config, job, jobLogger, ExecutionEnv.SelectDB.TARGET);
    this.oPatchDir = config.getPath(PatchDirectory.OH_PATCHING_DIR);
  }

  @Override
  public boolean executePatchStage() throws CommonException {
    // The wait message is posted before the lock is taken, so a job blocked behind another job's
    // OPatch run shows that it is waiting.
    this.updateMessage(lang.txt("LOCK_WAIT"));
    logger.infoBoth("LOCK_WAIT");
    // Lock is static and class-wide, shared with any other code synchronizing on MultiJobSupport;
    // an exception from runOPatch still releases it.
    synchronized (MultiJobSupport.class) {
      return this.runOPatch();
    }
  }

  private boolean runOPatch() throws CommonException {
    this.updateMessage(lang.txt("BP_MSG"));
    logger.infoBoth("BP_MSG");

    // find the opatch binary
    Path oPatch = Paths.get(config.getTargetHome(), "OPatch", "opatch");

    /*
     * Collect patches that will be installed. Based on the list size we can
     * update progress
     */
    List<Patchable> patches = PatchUtilities.getPatchesToInstall(job);
    // Only patches that OPatch applies count; with zero of them the progress division below is never
    // reached with a zero divisor.
    int total = 0;
    for (Patchable p : patches)
      if (!PatchUtilities.isRunInstallerInstallingPatch(p, config))
        total++;
    int applied = 0;
    // total progress 100%, loop through patches and add 1/x each loop
    int percentage = 0;
    // loop through patches and install them one by one
    for (Patchable patch : patches) {
      // skip patches that are installed by the runInstaller
      if (PatchUtilities.isRunInstallerInstallingPatch(patch, config))
        continue;

      // patch to install
      Path patchPath = patch.getPathToPatch();
      // where to post log output of opatch, up front as we need it later
      Path outputDest =
          oPatchDir.resolve(String.format("install_patch_%s.log", patch.getPatchId()));
      /*
       * Backup output file if already exists
       */
      Utilities.backupFile(outputDest, logger);

      // building command line
      List<String> commandLine = new ArrayList<>();
      // Resulting form: opatch apply <patch> -oh <home> -customLogDir <parent of oPatchDir>
      // -silent, with napply and the extraction path for a merge patch.
      commandLine.add(oPatch.toString());

      if (patch instanceof MergePatchInventory) {
        commandLine.add("napply");
        // A merge patch is applied from its extracted directory, not from patchPath; patchPath is
        // still the one reported in logs and in PATCH111.
        commandLine.add(PatchUtilities.getPatchExtractionPath(patch, false).toString());
      } else {
        commandLine.add("apply");
        commandLine.add(patchPath.toString());
      }

      // oh target
      commandLine.add("-oh");
      // The home comes from the process environment selected as TARGET in the constructor.
      commandLine.add(process.getEnv().getOracleHome());
      // custom log dir
      commandLine.add("-customLogDir");
      commandLine.add(oPatchDir.getParent().toString());
      // silent install
      commandLine.add("-silent");

      // log to user what we are doing
      this.updateMessage(lang.txt("BP_INSTALL_MSG", patch.getDescription()));
      // Each output line is passed to keepJobUpdated while OPatch runs, and the full output also
      // goes to outputDest.
      logger.infoBoth("BP_INSTALL", patch.getDescription(), patchPath);

      // Runs OPatch and keeps track of job status
      ExecuteProcess.ProcessResult result =
          process.doCmds(commandLine, null, outputDest.toString(),
              Collections.singletonList((Consumer<String>) this::keepJobUpdated));

      // after each patch we add its share to the overall progress
      percentage = (int) (100.0 * ++applied / total);
      /*
       * Update progress percentage
       * 
       */
      progress.updateProgressPercentage(percentage);

      // progress event for the OPatch run
      progress.addProgressEvent(CommonProgressStatus.FINISHED,
          lang.entxt("INSTALL_PATCH"), commandLine.toString());

      /*
       * Search through the job and search for the OPatch log file location
       * 
       */
      Optional<Path> oPatchLogFile = PatchUtilities.findAndCopy(job,
          Pattern.compile("^\\s*Log file location\\s*:\\s*(.*\\.log)\\s*$", Pattern.MULTILINE),
          result, oPatchDir, oPatch, logger);

      // OPatch exited with error
      if (!result.wasSuccessful())
        throw new PATCH111(patchPath, oPatchLogFile.orElse(oPatchDir));
    }
    return true;
  }
}
