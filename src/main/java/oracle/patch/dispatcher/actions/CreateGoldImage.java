/*
 * Builds a gold image of the source Oracle home by running "runInstaller -createGoldImage
 * -destinationLocation <dir> -silent" and records where the zip was written. executePatchStage
 * backs up any earlier runinstaller.log, runs the installer, then takes the first line of output
 * that ends in a .zip path. If that file exists it is added to the zip exclusion list and stored
 * in the job context as source_gold_image. Otherwise PATCH102 is thrown. startThreads schedules a
 * LogFileObserver over the gold image directory every 30 seconds while the run lasts, and
 * stopThreads shuts that scheduler down.
 */
package oracle.patch.dispatcher.actions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;
import oracle.commonx.config.links.ziplinks.ZipExclusionList;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.def.ProcessPatchJobAction;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchDirectory;
import oracle.patch.pojo.PatchJob;
import oracle.patch.utils.errors.AutoPatchException;
import oracle.patch.utils.errors.PATCH101;
import oracle.patch.utils.errors.PATCH102;

/**
 * This patch job action runs "runInstaller -createGoldImage" on the source
 * Oracle Home and reads the location of the created gold image zip from the
 * runInstaller output.
 */
public class CreateGoldImage extends ProcessPatchJobAction {

  /**
   * Single-thread scheduler owned by this action; after stopThreads it cannot be started again, so
   * each run needs a new instance.
   */
  private final ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
  private final Path goldImageDir;

  /**
   * @param config
   *        the patch configuration object
   * @param job
   *        the current patch job
   * @param jobLogger
   *        the logger for the current job
   */
  public CreateGoldImage(PatchConfig config, PatchJob job, UpgLogger jobLogger) {
    // SOURCE selects the environment of the source home, the home being imaged.
    super(config, job, jobLogger, ExecutionEnv.SelectDB.SOURCE);
    this.goldImageDir = config.getPath(PatchDirectory.GOLDIMAGE_DIR);
  }

  @Override
  public boolean executePatchStage() throws AutoPatchException {
    this.updateMessage(lang.txt("CGI_MSG"));

    String sourceHome = config.getSourceHome();

    List<String> commandLine = new ArrayList<>();
    commandLine.add(Paths.get(sourceHome, "runInstaller").toString());
    commandLine.add("-createGoldImage");
    commandLine.add("-destinationLocation");
    commandLine.add(goldImageDir.toString());
    commandLine.add("-silent");
    // Progress steps are fixed: 10 after building the command, 20 after the backup, 50 after the
    // installer exits.
    progress.updateProgressPercentage(10);
    progress.addProgressEvent(CommonProgressStatus.FINISHED,
        lang.entxt("COMMANDLINE_CREATION"), commandLine.toString());

    // where to post log output of runInstaller
    Path outputDest = goldImageDir.resolve("runinstaller.log");

    /*
     * Backup output file if already exists
     * 
     */
    Utilities.backupFile(outputDest, logger);
    progress.updateProgressPercentage(20);
    progress.addProgressEvent(CommonProgressStatus.FINISHED, lang.entxt("BACKUP"), "");
    logger.infoBoth("CGI_CREATE", sourceHome, goldImageDir);
    ExecuteProcess.ProcessResult result = process.doCmds(commandLine, null, outputDest.toString());
    progress.updateProgressPercentage(50);
    progress.addProgressEvent(CommonProgressStatus.FINISHED,
        lang.entxt("GOLD_IMAGE_CREATION"), "");
    // A failed installer run stops here, before the output is searched for a zip path.
    if (!result.wasSuccessful())
      throw new PATCH101(sourceHome);

    /*
     * Read actual zip file name of gold image from the runInstaller output, so
     * other zip files in the directory are not picked up.
     */
    Pattern giPathPattern = Pattern.compile("([^ :]*\\.zip)$", Pattern.MULTILINE);
    // The capture is the trailing run of characters with no space or colon, so "created at:
    // /a/b/home.zip" yields /a/b/home.zip; only the first match is used.
    Matcher giPathMatcher = giPathPattern.matcher(result.getRawOutput());
    Path sourceGoldImage = giPathMatcher.find() ? Paths.get(giPathMatcher.group(1)) : null;

    /*
     * Check if gold image exists.
     * 
     */
    if (sourceGoldImage != null && Files.exists(sourceGoldImage)) {
      // add gold image to list of to be excluded zip files
      ZipExclusionList.addToZipExclusionList(sourceGoldImage);
      // Later actions read the image path from the job context under source_gold_image.
      addJobContext(PatchContext.source_gold_image, sourceGoldImage.toString());
      logger.infoBoth("CGI_CREATE_SUCCESS", sourceGoldImage);
    } else {
      // No zip path in the output, or a path that does not exist, both end here.
      throw new PATCH102(goldImageDir.toString());
    }
    // success
    return true;
  }

  @Override
  public void startThreads() {
    // First run 30 seconds after start, then every 30 seconds until shutdownNow.
    service.scheduleAtFixedRate(new LogFileObserver(goldImageDir, this.getJob(), logger), 30, 30,
        TimeUnit.SECONDS);
  }

  @Override
  public void stopThreads() {
    service.shutdownNow();
  }
}
