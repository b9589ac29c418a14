package oracle.patch.dispatcher.actions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.def.ProcessPatchJobAction;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.patchzip.OPatchZipInfo;
import oracle.patch.patchzip.ZipUtils;
import oracle.patch.pojo.PatchApply;
import oracle.patch.pojo.PatchDirectory;
import oracle.patch.pojo.PatchJob;
import oracle.patch.utils.errors.AutoPatchException;
import oracle.patch.utils.errors.PATCH110;

/**
 * Prepares the database tools for patching operations.
 */
public class DBTools extends ProcessPatchJobAction {

  private final Path dbToolsDir;

  /**
   * Create the job stage to prepare the tools used in the patch. Note that the tools (if any) should have been downloaded in a previous stage. This stage simply
   * copies or extracts the tools.
   *
   * Pass {@link ExecutionEnv.SelectDB#TARGET} when calling {@link ProcessPatchJobAction#ProcessPatchJobAction(PatchConfig, PatchJob, UpgLogger, ExecutionEnv.SelectDB)}
   * to determine the environment necessary to run the steps in this block.
   *
   * @param config The patch configuration
   * @param job The patch job
   * @param jobLogger The job logger
   *
   * @see PatchJobStage#run()
   */

  public DBTools(PatchConfig config, PatchJob job, UpgLogger jobLogger) {
    super(config, job, jobLogger, ExecutionEnv.SelectDB.TARGET);
    this.dbToolsDir = config.getPath(PatchDirectory.DBTOOLS_DIR);
  }

  /**
   * Extract OPatch to the target home and handle the AutoUpgrade step (if needed)
   * 
   * @throws CommonException
   */
  @Override
  public boolean executePatchStage() throws CommonException {
    extractOPatch();
    progress.updateProgressPercentage(50);
    progress.addProgressEvent(CommonProgressStatus.FINISHED, lang.entxt("EXTRACT_OPATCH"), "");

    copyAutoUpgrade();
    progress.addProgressEvent(CommonProgressStatus.FINISHED, lang.entxt("DBT_AUTOUPGRADE_MSG"), "");

    return false;
  }

  /**
   * Extract OPatch and rename any existing OPatch in the Oracle Home to OPatch.renamed_by_autopatch.<timestamp>
   * 
   * @throws AutoPatchException
   */
  private void extractOPatch() throws AutoPatchException {

    // We need the OPatch zip
    if (!config.getPatchApplySet().contains(PatchApply.OPATCH)) {
      logger.infoBoth("DBT_NO_OPATCH_INSTALL");
      return;
    }

    Optional<OPatchZipInfo> oPatchO = PatchUtilities.getOPatchZipInfo(job);

    if (!oPatchO.isPresent()) {
      logger.infoBoth("DBT_NO_OPATCH_INSTALL");
      return;
    }

    OPatchZipInfo oPatch = oPatchO.get();

    updateMessage(lang.txt("DBT_OPATCH_MSG"));

    // Set up to move any existing OPatch in the target home
    Path targetOPatchDir = Paths.get(config.getTargetHome(), "OPatch");

    if (Files.isDirectory(targetOPatchDir)) {
      SimpleDateFormat dt = new SimpleDateFormat("yyyyMMddHHmmss");
      String newDirectoryName = String.format("OPatch.renamed_by_autopatch.%s", dt.format(new Date()));
      Path renamedOPatch = targetOPatchDir.getParent().resolve(newDirectoryName);

      try {
        Files.move(targetOPatchDir, renamedOPatch);
      } catch (IOException e) {
        throw new PATCH110(e, targetOPatchDir, renamedOPatch);
      }
    }

    progress.updateProgressPercentage(30);

    // Extract the OPatch zip into the Target Home
    Path outputDest = dbToolsDir.resolve("opatch_unzip.log");
    Utilities.backupFile(outputDest, logger);
    Path dest = targetOPatchDir.getParent();
    logger.infoBoth("UGI_UNZIP", oPatch.getPathToPatch(), dest);
    ZipUtils.extractFileToFolder(process, oPatch.getPathToPatch(), dest, outputDest.toString(), this::keepJobUpdated);
  }

  /**
   * Report the AutoUpgrade step for the target home, if AutoUpgrade is requested
   */
  private void copyAutoUpgrade() {

    if (!config.getPatchApplySet().contains(PatchApply.AU)) {
      logger.infoBoth("DBT_NO_AUTOUPGRADE_INSTALL");
      return;
    }

    updateMessage(lang.txt("DBT_AUTOUPGRADE_MSG"));

  }

}
