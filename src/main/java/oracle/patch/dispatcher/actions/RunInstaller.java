/*
 * Installs a database home at the configured target by running the home's runInstaller in silent
 * software-only mode, as one stage of a patch job. executePatchStage takes a lock on the
 * MultiJobSupport class object, then runInstaller builds the command line from the target home
 * settings: edition, inventory, OS groups, cluster nodes, and RU and one-off patch paths. It runs
 * the command with its output captured in runinstaller.log under the install directory, then
 * copies the installer's own logs there. It caches whether orainstRoot.sh must still be run.
 * Failures throw PATCH109, except that exit code 6 is accepted as a warning: always when not RAC,
 * and in RAC only if the output's last line reports the software as set up.
 */
package oracle.patch.dispatcher.actions;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.COM141;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.patch.config.InstallSettings;
import oracle.patch.config.InventoryDetails;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.platform.AruPlatformDetails;
import oracle.patch.dispatcher.def.ProcessPatchJobAction;
import oracle.patch.helpers.MultiJobSupport;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.patchzip.MrpInventory;
import oracle.patch.patchzip.Patchable;
import oracle.patch.patchzip.ZipInventory;
import oracle.patch.pojo.InstallGroup;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchDirectory;
import oracle.patch.pojo.PatchJob;
import oracle.patch.utils.errors.PATCH109;

public class RunInstaller extends ProcessPatchJobAction {

  /**
   * Home being installed, used for the runInstaller path, ORACLE_HOME and every log and error
   * message.
   */
  private final String targetHome;

  /**
   * Directory that collects runinstaller.log and the installer logs copied after the run.
   */
  private final Path installDir;

  /**
   * Exit code accepted as "installed with warnings"; any other failing code ends in PATCH109.
   */
  private static final int WARNING_ERROR_CODE = 6;

  public RunInstaller( PatchConfig config, PatchJob job, UpgLogger jobLogger ) {
    super(config, job, jobLogger, ExecutionEnv.SelectDB.TARGET);
    this.targetHome = config.getTargetHome();
    this.installDir = config.getPath(PatchDirectory.INSTALL_DIR);
  }

  @Override
  public boolean executePatchStage() throws CommonException {
    // The wait message is posted before the synchronized block, so a job blocked behind another
    // job's installer shows why it is idle.
    updateMessage(lang.txt("LOCK_WAIT"));
    logger.infoBoth("LOCK_WAIT");
    // Every RunInstaller in this JVM locks the same class object, so only one installer run
    // proceeds at a time and the others wait here.
    synchronized( MultiJobSupport.class ) {
      return runInstaller();
    }
  }

  /**
   * Returns true on success or on an accepted warning; every other outcome throws.
   */
  private boolean runInstaller() throws CommonException {
    updateMessage(lang.txt("GI_MSG"));
    logger.infoBoth("GI_MSG");

    InstallSettings ohSettings = config.getTargetHomeSettings();
    DbEdition edition = ohSettings.getTargetEdition();
    logger.infoBoth("GI_LOG_EDITION", targetHome, edition.getVal());

    Path runInstaller = Paths.get(targetHome, "runInstaller");

    List<String> commandLine = new ArrayList<>();
    commandLine.add(runInstaller.toString());
    commandLine.add("-silent");

    if (config.getTargetHomeSettings()
              .getIgnorePreReqFailure()) {
      commandLine.add("-ignorePrereqFailure");
    }
    commandLine.add("ORACLE_HOME=" + targetHome);
    // ORACLE_HOME_NAME is passed only when a home name is configured.
    ohSettings.getTargetHomeName()
              .ifPresent(homeName ->commandLine.add("ORACLE_HOME_NAME=" + homeName));

    commandLine.add("ORACLE_BASE=" + config.getTargetBase());
    commandLine.add("oracle.install.option=INSTALL_DB_SWONLY");
    commandLine.add("oracle.install.db.InstallEdition=" + edition.getPrefix());

    if (config.isTargetDbRac()) {
      commandLine.add("oracle.install.db.CLUSTER_NODES="
                      + config.getTargetHomeSettings()
                              .getClusterNodes());
    }

    InventoryDetails inventoryDetails = ohSettings.getInventoryDetails();
    commandLine.add("INVENTORY_LOCATION=" + inventoryDetails.inventoryLocation);
    commandLine.add("UNIX_GROUP_NAME=" + inventoryDetails.installGroup);

    // Each OS group argument is added only when that group is set in the target home settings.
    ohSettings.getGroup(InstallGroup.SS_DBA_GRP)
              .ifPresent(group -> commandLine.add("oracle.install.db.DBA_GROUP=" + group));
    ohSettings.getGroup(InstallGroup.SS_OPER_GRP)
              .ifPresent(group -> commandLine.add("oracle.install.db.OPER_GROUP=" + group));

    ohSettings.getGroup(InstallGroup.SS_BKP_GRP)
              .ifPresent(group -> commandLine.add("oracle.install.db.OSBACKUPDBA_GROUP=" + group));
    ohSettings.getGroup(InstallGroup.SS_DGD_GRP)
              .ifPresent(group -> commandLine.add("oracle.install.db.OSDGDBA_GROUP=" + group));
    ohSettings.getGroup(InstallGroup.SS_KMT_GRP)
              .ifPresent(group -> commandLine.add("oracle.install.db.OSKMDBA_GROUP=" + group));
    ohSettings.getGroup(InstallGroup.SS_RAC_GRP)
              .ifPresent(group -> commandLine.add("oracle.install.db.OSRACDBA_GROUP=" + group));

    // The installer applies the RU when no gold image is used and either RU apply is requested or
    // the target is RAC. If the job has no RU patch, this throws IllegalStateException, for
    // example for a RAC target without a gold image.
    if (!PatchUtilities.useGoldImage(config) && (ohSettings.isRuApply() || config.isTargetDbRac())) {
      Path ruPath = PatchUtilities.getRuPatch(job)
                                  .map(patch -> PatchUtilities.getPatchExtractionPath(patch, false))
                                  .orElseThrow(IllegalStateException::new);
      commandLine.add(String.format("-applyRU %s", ruPath));
    }
    // One-off patches are handed to the installer only for RAC targets.
    if (config.isTargetDbRac()) {
      applyOneOffS(commandLine);
    }

    // On AIX a single "y" is sent as process input; other platforms get no input.
    List<String> commands = config.getAruPlatformDetails() == AruPlatformDetails.AIX_X64 ? Collections.singletonList("y") : Collections.emptyList();

    progress.updateProgressPercentage(10);
    progress.addProgressEvent(CommonProgressStatus.FINISHED, lang.entxt("RUNINSTALLER_COMMAND_LINE"), commandLine.toString());
    Path outputDest = installDir.resolve("runinstaller.log");

    // Called before doCmds writes to the same path.
    Utilities.backupFile(outputDest, logger);
    progress.updateProgressPercentage(30);
    progress.addProgressEvent(CommonProgressStatus.FINISHED, lang.entxt("BACKUP"), commandLine.toString());

    // On a Linux base image, let the installer treat the distribution as OEL8.
    if (config.isUseBaseImage() && config.getAruPlatformDetails() ==  AruPlatformDetails.LINUX_X64) {
      process.getEnv().addToEnv("CV_ASSUME_DISTID", "OEL8");
    }

    logger.infoBoth("GI_INSTALL", targetHome);
    // keepJobUpdated is passed as the only callback while the installer runs.
    ExecuteProcess.ProcessResult result = process.doCmds(commandLine,
                                          commands,
                                          outputDest.toString(),
                                          Collections.singletonList(this::keepJobUpdated));

    progress.updateProgressPercentage(80);
    progress.addProgressEvent(CommonProgressStatus.FINISHED, lang.entxt("RUN_RUNINSTALLER"), commandLine.toString());

    // Empty when the output lacks the session-log message; callers then fall back to installDir.
    Optional<Path> installLogFile = findPrimaryLogFile(result.getRawOutput());

    installLogFile.ifPresent(path -> PatchUtilities.copyTo(job, path, installDir, logger, true));

    // Searches the output for two log-location messages and copies what they point to. The final
    // flag is true only when an RU was requested without a gold image.
    PatchUtilities.findAndCopy(job, Arrays.asList(Pattern.compile("The log can be found at: (.*/).*?\\.log$", Pattern.MULTILINE),
                                 Pattern.compile("For details look at the logs from (.+?)[.]?$", Pattern.MULTILINE)),
                   result,
                   installDir,
                   runInstaller,
                   ohSettings.isRuApply() && !PatchUtilities.useGoldImage(config),
                   logger);

    // On failure the opatchautodb logs under the home are also copied, before any exception below
    // is thrown, so they are kept either way.
    if (!result.wasSuccessful()) {
      Path opatachAutoDb = Paths.get(targetHome).resolve("cfgtoollogs/opatchautodb");
      PatchUtilities.copyTo(job, opatachAutoDb, installDir, logger, false);
    }

    // Any mention of orainstRoot.sh in the output is cached as YES for a later stage; otherwise
    // NO.
    boolean inventoryScriptNeedsToBeRun = result.getRawOutput()
                                                .contains("orainstRoot.sh");

    saveToCache(PatchContext.need_inventory_root_script_execution,
            inventoryScriptNeedsToBeRun ? "YES" : "NO");

    progress.addProgressEvent(CommonProgressStatus.FINISHED, lang.entxt("COPY_THE_GENERATED_LOG_FILE"), "");

    if (!result.wasSuccessful()) {
      if (result.getErrorCode() != WARNING_ERROR_CODE) {
        String errorMessage;
        // INS-13013 with prerequisite failures not ignored gets a hint appended. The hint uses the
        // config prefix, or "N/A" when none is set.
        if (result.getRawOutput()
                  .contains("INS-13013") && !commandLine.contains("-ignorePrereqFailure") && !config.getTargetHomeSettings()
                                                                                                    .getIgnorePreReqFailure()) {
          errorMessage = String.format("%s%n%s%n", result.getRawOutput(), lang.txt("INSTALL_WITH_PREREQ_ERROR", config.getPrefix()
                                                                                                                      .orElse("N/A")));
        } else {
          errorMessage = result.getRawOutput();
        }
        throw new PATCH109(targetHome, installLogFile.orElse(installDir), runInstaller, errorMessage);
      } else {
        // Outside RAC, code 6 is only logged as a warning.
        if (!config.isTargetDbRac()) {
          logger.warnBoth("GI_INSTALL_WITH_WARNING", targetHome, installLogFile.orElse(installDir));
        } else {
          // Installations CAN return a failure code but have a message indicating that they install software successfully.
          // This is not sufficient in a RAC environment, where you expect the message "Successfully Setup Software" to
          // be the last line in the runInstaller output.
          // So in that case, intercept and fail when those are not the case.
          if (!(result.getRawOutput().contains("Successfully Setup Software") && isLastLineSuccessful(result.getRawOutput()))) {
            throw new PATCH109(targetHome, installLogFile.orElse(installDir), runInstaller, result.getRawOutput());
          } else {
            logger.warnBoth("GI_INSTALL_WITH_WARNING", targetHome, installLogFile.orElse(installDir));
          }
        }
      }
    }

    // Reached on success or on an accepted warning; with no parsed log path, installDir is
    // reported.
    logger.infoBoth("GI_INSTALL_SUCCESS", targetHome, installLogFile.orElse(installDir));
    return true;
  }

  /**
   * Appends one "-applyOneOffs" argument holding comma-separated patch paths. Example: a
   * ZipInventory extracted at /p/1 and an MRP at /p/m with subdirectories a and b give
   * "-applyOneOffs /p/1,/p/m/a,/p/m/b". Patches of any other type are skipped.
   */
  private void applyOneOffS(List<String> commandLine) throws COM141 {
    logger.info(lang.entxt("GI_INSTALL_FOR_RAC", config.getPrefix().orElse("")));

    StringBuilder pathsBuilder = new StringBuilder();
    // Stays true until a path is written, so no comma comes before the first path.
    boolean first = true;
    for (Patchable patch : PatchUtilities.getPatchesToInstall(job)) {
      // Exact class comparison, so subclasses of ZipInventory do not take this branch;
      // MrpInventory instances go to the next branch.
      if (patch.getClass() == ZipInventory.class) {
        if (!first)
          pathsBuilder.append(",");
        else
          first = false;

        pathsBuilder.append(PatchUtilities.getPatchExtractionPath(patch, false));
      }
      else if (patch instanceof MrpInventory) {  // MRP holds its patches in subdirectories.
        Path mrpPath = PatchUtilities.getPatchExtractionPath(patch, false);
        List<String> subDirNames = Utilities.getSubdirectoryNames(mrpPath);
        for (String dirName: subDirNames) {
          if (!first)
            pathsBuilder.append(",");
          else
            first = false;

          pathsBuilder.append(mrpPath.resolve(dirName));
        }
      }
    }

    // With no paths collected, no -applyOneOffs argument is added at all.
    if (pathsBuilder.length() > 0)
      commandLine.add(String.format("-applyOneOffs %s", pathsBuilder));
  }

  /**
   * Finds the path on the line after "You can find the log of this install session at:". If the
   * output also reports that logs were moved, the result is the moved directory plus the original
   * file name. Example: /tmp/I/installActions.log moved to /inv/logs/I gives
   * /inv/logs/I/installActions.log.
   */
  Optional<Path> findPrimaryLogFile(String output) {
    Pattern originalPattern = Pattern.compile("You can find the log of this install session at:\\s*\\n\\s*(.+\\.log)$",
                                                                      Pattern.MULTILINE);
    Matcher originalMatcher = originalPattern.matcher(output);
    if (originalMatcher.find()) {
      // MULTILINE makes $ match at each line end, and .+ does not cross lines, so the group is
      // just the path line.
      Path originalPath = Paths.get(originalMatcher.group(1));

      Pattern movedPattern = Pattern.compile("Moved the install session logs to:\\s*\\n\\s*(.+)$", Pattern.MULTILINE);
      Matcher movedMatcher = movedPattern.matcher(output);
      if (movedMatcher.find()) {
        Path movedPath = Paths.get(movedMatcher.group(1));
        return Optional.of(movedPath.resolve(originalPath.getFileName()));
      } else {
        return Optional.of(originalPath);
      }
    }else{
      return Optional.empty();
    }
  }

 /**
  * Checks whether the last line of the output contains "Successfully Setup Software".
  */
  boolean isLastLineSuccessful(String input) {
    // Null or blank output counts as not successful.
    if (input == null || input.trim().isEmpty()) {
      return false;
    }
    // reduce keeps the last element, which is the last line. String.split drops trailing empty
    // strings, so trailing newlines do not yield an empty last line.
    return Arrays.stream(input.split("\\r?\\n"))
            .reduce((first, second) -> second)
            .map(String::trim)
            .map(line -> line.contains("Successfully Setup Software"))
            .orElse(false);
  }

}
