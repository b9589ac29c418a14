package oracle.patch.dispatcher.actions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.COM108;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;
import oracle.commonx.config.links.ziplinks.ZipExclusionList;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettings;
import oracle.patch.context.Constants;
import oracle.patch.dispatcher.def.ProcessPatchJobAction;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.patchzip.MergePatchInventory;
import oracle.patch.patchzip.Patchable;
import oracle.patch.patchzip.ZipUtils;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchDirectory;
import oracle.patch.pojo.PatchJob;
import oracle.patch.utils.errors.PATCH104;
import oracle.patch.utils.errors.PATCH105;

/**
 * Prepares the patch zip files for patching operations.
 *
 * <p>The patches should have been downloaded in a previous stage. This stage simply extracts the patches.
 */

public class ExtractZipFiles extends ProcessPatchJobAction {

  private final Path extractDir;

  /**
   * Create the job stage to prepare the zip files.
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
  public ExtractZipFiles(PatchConfig config, PatchJob job, UpgLogger jobLogger) {
    super(config, job, jobLogger, ExecutionEnv.SelectDB.TARGET);
    this.extractDir = config.getPath(PatchDirectory.EXTRACT_DIR);
  }

  /**
   * Extract the Gold Image and any required patches to the target home
   */
  @Override
  public boolean executePatchStage() throws CommonException {
    unzipGoldImage();
    progress.updateProgressPercentage(50);
    String msg = (config.isUseBaseImage()) ? "UNZIP_BASE_IMAGE" : "UNZIP_GOLD_IMAGE";
    progress.addProgressEvent(CommonProgressStatus.FINISHED, lang.entxt(msg), "");

    unzipRequiredPatches();
    progress.updateProgressPercentage(100);
    return true;
  }

  /**
   * Unzip the Gold Image file named in the job context to the target home location.
   *
   * Verify that unzip worked by checking for the runInstaller executable in the target home.
   */
  private void unzipGoldImage() throws CommonException {
    logger.info(lang.entxt("START"));

    Optional<Path> giFileO = getJobContext(PatchContext.source_gold_image).map(path -> Paths.get(path));
    if (!giFileO.isPresent() || !Files.exists(giFileO.get())) {
      throw new PATCH104();
    }

    Path targetOH = Paths.get(config.getTargetHome());
    Path parentOfTargetOH = targetOH.getParent();
    PatchUtilities.createDirectories(parentOfTargetOH);

    Path outputDest = (config.isUseBaseImage()) ? extractDir.resolve("extract_baseimage.log") : extractDir.resolve("extract_goldimage.log");
    Utilities.backupFile(outputDest, logger);

    Path giFile = giFileO.get();
    updateMessage(lang.txt("UGI_MSG"));
    logger.infoBoth("UGI_UNZIP", giFile, targetOH);
    ZipUtils.extractFileToFolder(process, giFile, targetOH, outputDest.toString(), this::keepJobUpdated);

    Path runInstaller = targetOH.resolve(Constants.INSTALLER_FILENAME);
    if (!Files.exists(runInstaller)) {
      throw new PATCH105();
    }

    if (!config.isUseBaseImage()) {
      try {
        Files.deleteIfExists(giFile);
      } catch (IOException e) {
        throw new COM108(e, giFile.toString());
      }
    }

    logger.infoBoth("UGI_UNZIP_SUCCESS", targetOH);
  }

  /**
   * Unzip all other patches that are needed for this patch
   */
  private void unzipRequiredPatches() throws CommonException {
    logger.info(lang.entxt("START"));

    // Extract the patches installed by runInstaller and the merge patch inventories.

    List<Patchable> patchesToExtract = new ArrayList<>();
    for (Patchable patch : PatchUtilities.getPatchesToInstall(job)) {
      if (PatchUtilities.isRunInstallerInstallingPatch(patch, config)) {
        patchesToExtract.add(patch);
      } else if (patch instanceof MergePatchInventory) {
        patchesToExtract.add(patch);
      }
    }

    Path patchBase = PatchSettings.getInstance().getExtractedPatchPath();
    PatchUtilities.createDirectories(patchBase);
    ZipExclusionList.addToZipExclusionList(patchBase);

    for (Patchable patch : patchesToExtract) {
      Path pathToPatch = patch.getPathToPatch();
      Path targetDir = PatchUtilities.getPatchExtractionPath(patch, true);
      Path outputDest = patchBase.resolve(String.format("extract_patch_%s.log", patch.getPatchId()));
      Path successFile = targetDir.resolve(".done");

      // Only one extraction at a time in the shared patch directory; the marker file skips already extracted patches
      synchronized (ExtractZipFiles.class) {
        if (Files.exists(successFile)) {
          logger.info(lang.entxt("UGI_PATCH_EXISTS", pathToPatch));
          continue;
        }

        PatchUtilities.deletePath(targetDir, logger);
        updateMessage(lang.txt("UGI_PATCH_MSG", pathToPatch.getFileName()));
        logger.infoBoth("UGI_UNZIP", pathToPatch, targetDir);
        ZipUtils.extractFileToFolder(process, pathToPatch, targetDir, outputDest.toString(), this::keepJobUpdated);
        logger.infoBoth("UGI_PATCH_SUCCESS", pathToPatch, targetDir);
        PatchUtilities.createFile(successFile);
      }
    }
  }

}
