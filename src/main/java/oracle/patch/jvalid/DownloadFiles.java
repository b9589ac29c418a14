/*
 * Downloads patch and tool files into the configured folder as a validation step, and reports any
 * failure through the inherited message fields. isValidSetup checks the HTTPS proxy environment,
 * runs download, and then compares any downloaded tool jar with the running build version.
 * download gathers patches from the patch locators and the gold-image map, then tools from the
 * tool locators, and stops as soon as a locator reports a broken rule. Each file then goes through
 * processFile, which skips a file already in the folder when its version or checksum matches.
 * Otherwise it backs the file up, downloads it with a progress bar, and verifies its size and
 * SHA-256.
 */
package oracle.patch.jvalid;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import oracle.commons.aru.AruUtils;
import oracle.commons.aru.JavaHttpClient;
import oracle.commons.aru.ProxyDetails;
import oracle.commons.aru.search.DownloadableFile;
import oracle.commons.aru.search.DownloadablePatch;
import oracle.commons.aru.search.ToolFile;
import oracle.commons.boot.Utility;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.ARU104;
import oracle.commons.utils.errors.ARU105;
import oracle.commons.utils.errors.ARU106;
import oracle.commons.utils.errors.ARU107;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.HTTP100;
import oracle.commons.utils.errors.HTTP101;
import oracle.commons.utils.errors.XML100;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.io.StdUtil;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.ux.ProgressBar;
import oracle.patch.apply.ApplyOPatch;
import oracle.patch.apply.ApplyPatchNumber;
import oracle.patch.apply.CheckSumStore;
import oracle.patch.apply.Locator;
import oracle.patch.apply.PatchLocator;
import oracle.patch.apply.ToolLocator;
import oracle.patch.config.PatchConfig;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.pojo.GoldImage;
import oracle.patch.pojo.PatchApply;
import oracle.patch.updater.UpdaterGoldImagePatch;
import oracle.patch.updater.UpdaterRequestDownload;

public class DownloadFiles extends PatchValidable {
  
  /**
   * A LinkedHashSet keeps the order the locators return and drops duplicates. That order decides
   * which patch counts as first when output is spaced.
   */
  final Set<DownloadablePatch> patchesToDownload = new LinkedHashSet<>();
  private final UpgLogger logger;
  /**
   * Message key used by the catch blocks in isValidSetup. download switches it to the
   * download-failure key once querying has finished, so an exception raised while fetching files
   * is reported as a download failure rather than a query failure.
   */
  private       String      failingMsgKey = "DF_QUERY_FAIL";
  
  private DownloadFiles() {
    logger = AruUtils.getInstance().getAruLogger();
  }
  
  public static DownloadFiles newInstance() {
    return new DownloadFiles();
  }
  
  @Override
  public boolean appliesTo(PatchConfig config, DeployMode depMode) {
    // Applies when either the config or the deploy mode asks for a download, but never when
    // creating a home.
    boolean isDownload = config.isDownload() || depMode.isDownload();
    boolean isCreateHome = depMode == DeployMode.CREATE_HOME;
    return isDownload && !isCreateHome;
  }
  
  @Override
  public boolean isValidSetup(PatchConfig config, DeployMode depMode) {
    logger.info(lang.entxt("START"));
    try {
      if (!JavaHttpClient.isProxyEnvInCorrectFormat(Constants.HTTPS_PROXY_ENV, logger))
        throw new ARU106();
      
      // The mode requests a download that the config itself does not. The override notice is
      // printed only when the config has a prefix to name.
      if (depMode.isDownload() && !config.isDownload()) {
        Optional<String> prefixO = config.getPrefix();
        prefixO
            .ifPresent(prefix -> {
              logger.infoBoth("DF_OVERRIDE_MODE", prefix);
              StdUtil.println(Constants.NEW_LINE + lang.txt("DF_OVERRIDE_MODE", prefix));
            });
      }
      
      // compareDownloadedJarVersion runs even when download returns false without throwing,
      // because it only inspects whatever jar is already in the folder.
      boolean downloadStatus = download(config);
      compareDownloadedJarVersion(config);
      return downloadStatus;
    } catch (XML100 e) {
      messageEN = lang.entxt("DF_PARSE_FAIL", Utilities.getRootMessage(e, true));
      message = lang.txt("DF_PARSE_FAIL", Utilities.getRootMessage(e, false));
      logger.warn(messageEN, e);
    } catch (final CommonException | IOException e) {
      messageEN = lang.entxt(failingMsgKey, Utilities.getRootMessage(e, true));
      message = lang.txt(failingMsgKey, Utilities.getRootMessage(e, false));
      logger.warn(messageEN, e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag that was cleared when InterruptedException was thrown, so code
      // further up can still see it.
      Thread.currentThread().interrupt();
      messageEN = lang.entxt(failingMsgKey, Utilities.getRootMessage(e, true));
      message = lang.txt(failingMsgKey, Utilities.getRootMessage(e, false));
      logger.warn(messageEN, e);
    } finally {
      // In finally, so the proxy details are reset on the normal path and after each caught
      // exception alike.
      ProxyDetails.reset();
      logger.info(lang.entxt("STOP"));
    }
    // Reached only after one of the catch blocks, which have already set message and messageEN.
    return false;
  }
  
  private boolean download(PatchConfig config) throws CommonException, IOException, InterruptedException {
    logger.info(lang.entxt("START"));
    // The ARU connection is tested only when the requested apply types overlap the set that needs
    // it; if they do not, an unreachable ARU is not an error here.
    if (!Collections.disjoint(config.getPatchApplySet(), PatchApply.REQUIRES_ARU_CONNECTION) &&
        !AruUtils.getInstance().canConnectToAru()) {
      messageEN = lang.entxt("DF_CONNECT_FAIL");
      message = lang.txt("DF_CONNECT_FAIL");
      return false;
    }
    
    // collectItemsToDownload sets the message fields when a locator reports a broken rule, so
    // hasError below detects that case after both patch sources are merged.
    patchesToDownload.addAll(getPatchSetToDownload(config));
    patchesToDownload.addAll(getGoldImagesToDownload(config));
    
    if (hasError())
      return false;
    
    // Tool collection can also set the message fields, so the error check repeats before any file
    // is fetched.
    Set<ToolFile> toolsToDownload = new LinkedHashSet<>(getToolsSetToDownload(config));
    if (hasError())
      return false;
    
    // Nothing to fetch counts as success, and no folder is created and nothing is printed.
    if (patchesToDownload.isEmpty() && toolsToDownload.isEmpty())
      return true;
    
    failingMsgKey = "DF_DOWNLOAD_FAIL";
    Path patchFolder = config.getFolder();
    Files.createDirectories(patchFolder);
    
    String msg = lang.txt("DF_START_MESSAGE", patchFolder);
    // Builds a dash line exactly as long as the start message; a 30-character message gives 30
    // dashes.
    String separator = IntStream.range(0, msg.length()).boxed().map(c -> "-").collect(Collectors.joining());
    
    StdUtil.println(Constants.NEW_LINE + separator + Constants.NEW_LINE + msg + Constants.NEW_LINE + separator);
    DownloadablePatch firstPatch = patchesToDownload.stream()
                                                    .findFirst()
                                                    .orElse(null);
    
    for (DownloadablePatch download : patchesToDownload) {
      // Identity comparison with the first element. The first description printed follows the
      // separator with no blank line before it.
      boolean isFirst = download == firstPatch;
      // Throws ARU107 for a password-protected patch, which aborts the whole download before any
      // of that patch's files are fetched.
      isPasswordProtected(download, patchFolder);
      for (DownloadableFile patchFile : download.getFilesToDownload()) {
        String description = download.getDescription();
        processFile(patchFile, patchFolder, isFirst, description);
      }
    }
    // Records the downloaded patches in the folder after all patch files are in place; tools are
    // not passed in.
    PatchUtilities.appendPatchInfoJson(patchesToDownload, patchFolder, logger);
    
    ToolFile firstTool = toolsToDownload.stream()
                                        .findFirst()
                                        .orElse(null);
    
    for (ToolFile toolFile : toolsToDownload) {
      // A tool is printed as first only when no patch was processed before it.
      boolean isFirst = patchesToDownload.isEmpty() && toolFile == firstTool;
      processFile(toolFile, patchFolder, isFirst, toolFile.getDescription());
    }
    
    StdUtil.println(separator);
    StdUtil.println();
    return true;
  }
  
  /**
   * Reads build.version of the running build and the version inside any jar in the download
   * folder. When cmpVersions on the downloaded and current versions returns a positive value, it
   * prints a notice naming the jar and folder. The check is skipped when the build version is
   * empty or no jar version can be read.
   */
  private void compareDownloadedJarVersion(PatchConfig config) throws IOException {
    String              jarFileName        = Utility.AUTOUPGRADE.getJarFileName();
    Path                downloadedJarPath  = config.getFolder().resolve(jarFileName);
    if (Files.exists(downloadedJarPath)) {
      String              currentVersion     = (String) CommonConfigUtils.buildInfo().get("build.version");
      logger.info(lang.entxt("LOG_ONE_VALUE", currentVersion));
      Optional<String>    downloadedJarVersion = PatchUtilities.getJarVersion(downloadedJarPath);
      logger.info(lang.entxt("LOG_ONE_VALUE", downloadedJarVersion));
  
  
      if (!currentVersion.isEmpty() && downloadedJarVersion.isPresent()
          && Utilities.cmpVersions(downloadedJarVersion.get(), currentVersion, 1) > 0) {
        logger.info(lang.entxt("APPLY_AU_OLD_RUNNING", currentVersion, jarFileName));
        StdUtil.println();
        StdUtil.println(lang.txt("DF_HIGHER_VERSION", jarFileName, config.getFolder()));
      }
    }
  }
  
  /**
   * exists is captured before any backup or download, so the success message can tell a new file
   * from a replaced one. A present file that is not skipped is backed up before being overwritten.
   * After download, the size is checked first and the checksum second; a checksum mismatch deletes
   * the file and sets the messages inside checksumMatches, then throws ARU105.
   */
  private void processFile(DownloadableFile file, Path patchFolder, boolean isFirst, String description)
      throws IOException, HTTP100, InterruptedException, ARU105, ARU104, HTTP101 {
    logger.infoBoth("DF_START_PROCESSING_FILE", description);
    String optionalNewLine = isFirst ? "" : Constants.NEW_LINE;
    StdUtil.println(optionalNewLine + description);
    Path fileDest = patchFolder.resolve(file.getName());
    boolean exists = Files.exists(fileDest);
    if (skipFile(fileDest, file)) {
      StdUtil.println(lang.txt("DF_FILE_REPORT_SKIP", file.getName()));
      logger.infoBoth("DF_FILE_EXISTS", file.getName());
      return;
    }
    
    if (Files.exists(fileDest))
      Utilities.backupFile(fileDest, logger);
    
    downloadFile(fileDest, file, description);
    checkSize(fileDest, file);
    if (!checksumMatches(fileDest, file, true))
      throw new ARU105(description);
    
    replace100PercentWithMessage(lang.txt(file.getSuccessMessageKey(exists)));
  }
  
  /**
   * Despite its name, it returns nothing and throws ARU107 when the patch is password-protected.
   */
  private void isPasswordProtected(DownloadablePatch patch, Path patchFolder) throws ARU107 {
    logger.info(lang.entxt("START"));
    if (patch.isPasswordProtected())
      throw new ARU107(patch.getDescription(), patchFolder);
    logger.info(lang.entxt("STOP"));
  }
  
  /**
   * Asks each locator in order for its items. After each locator, it copies that locator's
   * broken-rule details into the message fields, so a clean locator leaves them null. At the first
   * broken rule it returns an empty set, discards items already gathered, and leaves the messages
   * for the caller's hasError check.
   */
  private <T, L extends Locator<? extends T>> Set<T> collectItemsToDownload(PatchConfig config, Collection<L> locators)
      throws CommonException, IOException {
    Set<T> itemsToDownload = new LinkedHashSet<>();
    for (L locator : locators) {
      logger.info(lang.entxt("LOG_ONE_VALUE", Utilities.getClassName(locator.getClass())));
      itemsToDownload.addAll(locator.getFilesToDownload(config));
      messageEN = locator.getBrokenRuleDetailsEN().orElse(null);
      message = locator.getBrokenRuleDetails().orElse(null);
      if (messageEN != null || message != null)
        return Collections.emptySet();
    }
    itemsToDownload.forEach(item -> logger.info(lang.entxt("LOG_ONE_VALUE", item)));
    return itemsToDownload;
  }
  
  Set<DownloadablePatch> getPatchSetToDownload(PatchConfig config) throws CommonException, IOException {
    logger.info(lang.txt("DF_LOCATING_PATCHES"));
    
    final List<PatchLocator> locators;
    GoldImage downloadGoldImage = config.getDownloadGoldImage();
    // ALL uses no patch locators, YES and AUTO keep only ApplyPatchNumber and ApplyOPatch
    // locators, NO uses all of them, and any other value throws IllegalStateException.
    switch (downloadGoldImage) {
      case ALL:
        locators = Collections.emptyList();
        break;
      case YES:
      case AUTO:
        locators = PatchUtilities.getPatchLocators(config, logger)
                                 .stream()
                                 .filter(locator -> locator instanceof ApplyPatchNumber || locator instanceof ApplyOPatch)
                                 .collect(Collectors.toList());
        break;
      case NO:
        locators = PatchUtilities.getPatchLocators(config, logger);
        break;
      default:
        throw new IllegalStateException(downloadGoldImage.name());
    }
    
    // The query start message is printed only when more than one locator will be queried.
    if (locators.size() > 1)
      StdUtil.println(Constants.NEW_LINE + lang.txt("DF_QUERY_START_MESSAGE"));
    return collectItemsToDownload(config, locators);
  }
  
  /**
   * Looks up the gold-image patch registered for this config in the static map of
   * UpdaterRequestDownload, and returns an empty set when there is none.
   */
  Set<DownloadablePatch> getGoldImagesToDownload(PatchConfig config) {
    UpdaterGoldImagePatch goldImagePatch = UpdaterRequestDownload.patchConfigUpdaterDownloadableFileMap.get(config);
    Set<DownloadablePatch> set = new LinkedHashSet<>();
    if (goldImagePatch != null) {
      set.add(goldImagePatch);
    }
    return set;
  }
  
  Set<ToolFile> getToolsSetToDownload(PatchConfig config) throws CommonException, IOException {
    logger.info(lang.txt("DF_LOCATING_TOOLS"));
    Collection<ToolLocator> locators = PatchUtilities.getToolLocators(config, logger);
    return collectItemsToDownload(config, locators);
  }
  
  /**
   * Returns false when the file is missing. Returns true when the file's version-based rule says
   * to skip it. Returns false when the size differs and the size is exact rather than estimated.
   * Otherwise the result depends on a checksum comparison, which never deletes the file because
   * wasDownloaded is false.
   */
  private boolean skipFile(Path fileDest, DownloadableFile file) throws IOException {
    logger.info(lang.entxt("START"));
    if (!Files.exists(fileDest)) {
      logger.info(lang.entxt("LOG_ONE_VALUE", false));
      return false;
    }
    if (file.skipDownloadBasedOnVersion(fileDest))
      return true;
    long size = Files.size(fileDest);
    if (size != file.getSize() && !file.usesEstimatedSize())
      return false;
  
    boolean matches = checksumMatches(fileDest, file, false);
    logger.info(lang.entxt("LOG_ONE_VALUE", matches));
    return matches;
  }
  
  /**
   * Estimated sizes cannot be compared, so they return at once. A wrong size deletes the file,
   * then throws HTTP101 for an empty file and ARU104 for any other size.
   */
  private void checkSize(Path patchFile, DownloadableFile file) throws ARU104, HTTP101, IOException {
    if (file.usesEstimatedSize())
      return;
    logger.info(lang.entxt("START"));
    long size = Files.size(patchFile);
    boolean unexpectedSize = (size != file.getSize());
    logger.info(lang.entxt("LOG_TWO_VALUES", file.getSize(), size));
    
    if (unexpectedSize) {
      removeBadFile(patchFile);
      if (size == 0)
        throw new HTTP101(file.getName());
      else
        throw new ARU104(file.getName());
    }
  }
  
  /**
   * For a file that was already present, CheckSumStore may report a recorded digest, which skips
   * hashing. A freshly downloaded file is always hashed. On a mismatch, a downloaded file is
   * deleted and the messages are set, while a pre-existing file just yields false. On a match, the
   * actual digest is recorded in the store for later runs.
   */
  private boolean checksumMatches(Path patchFile, DownloadableFile file, boolean wasDownloaded) {
    logger.info(lang.entxt("START"));
    if (!Files.exists(patchFile)) {
      logger.info(lang.entxt("LOG_ONE_VALUE", false));
      return false;
    }
    
    String sha256Expected = file.getDigestMap().get("SHA-256");
    boolean skipCheckSum = CheckSumStore.getInstance().skipChecksum(patchFile, sha256Expected);
    if (skipCheckSum && !wasDownloaded) {
      return true;
    }
    
    String sha256Actual = Utilities.fileCheckSum(patchFile.toString(), logger);
    
    boolean unexpectedChecksum = !sha256Expected.equals(sha256Actual);
    logger.info(lang.entxt("LOG_TWO_VALUES", sha256Expected, sha256Actual));
    if (unexpectedChecksum) {
      if (wasDownloaded) {
        removeBadFile(patchFile);
        logger.warnBoth("DF_WRONG_CHECKSUM", file.getName(), sha256Actual, sha256Expected);
        messageEN = lang.entxt("DF_WRONG_CHECKSUM", file.getName(), sha256Actual, sha256Expected);
        message = lang.txt("DF_WRONG_CHECKSUM", file.getName(), sha256Actual, sha256Expected);
      }
    } else {
      CheckSumStore.getInstance().record(patchFile, sha256Actual);
    }
    
    logger.info(lang.entxt("LOG_ONE_VALUE", unexpectedChecksum));
    return !unexpectedChecksum;
  }
  
  /**
   * Uses a pool of two threads: one runs the progress bar and the other polls the destination size
   * every 200 ms and converts it to a percentage. For example, 50 MB written of 200 MB expected
   * gives 25.0. On failure, the partial file is deleted and the exception rethrown. finally shuts
   * the pool down and waits up to two seconds for it.
   */
  private void downloadFile(Path dest, DownloadableFile file, String description) throws HTTP100, InterruptedException {
    logger.infoBoth("DF_START_FILE_DOWNLOAD", description, file.getName());
  
    ScheduledExecutorService service = Executors.newScheduledThreadPool(2);
    ProgressBar progressBar = new ProgressBar(lang.txt("DF_FILE_REPORT", file.getName()), "DOWNLOAD_SPIN");
    long expectedSize = file.getSize();
    try {
      service.submit(progressBar);
      service.scheduleAtFixedRate(
          () -> {
            if (!Files.exists(dest))
              return;
            try {
              // The IOException is caught so that a failed size read only skips this tick; a
              // scheduled task that throws would not run again.
              progressBar.setProgress((double) Files.size(dest) / expectedSize * 100.0);
            } catch (IOException ignored) {
            }
          },
          0L,
          200L,
          TimeUnit.MILLISECONDS
      );
      
      file.download(dest);
      progressBar.setProgress(100);
      progressBar.setDone(TimeUnit.MILLISECONDS, 500L);
      logger.infoBoth("DF_FINISH_FILE_DOWNLOAD", description, file.getName());
    } catch (Exception e) {
      removeBadFile(dest);
      throw e;
    } finally {
      service.shutdown();
      boolean termination = service.awaitTermination(2, TimeUnit.SECONDS);
      logger.info(lang.entxt("LOG_ONE_VALUE", termination));
      logger.info(lang.entxt("STOP"));
    }
  }
  
  /**
   * Writes one backspace per character of the PB_DOWNLOAD_100 text, then prints the success
   * message in its place.
   */
  private void replace100PercentWithMessage(String message) throws IOException {
    byte[] backspace = "\b".getBytes();
    for (int i = 0; i < lang.txt("PB_DOWNLOAD_100").length(); i++) {
      System.out.write(backspace);
    }
    StdUtil.println(message);
  }
  
  @Override
  public boolean stopProcessing() {
    return true;
  }
  
  @Override
  public String validationSummary() {
    return lang.txt("DF_SUMMARY");
  }
  
  private void removeBadFile(Path fileToDelete) {
    try {
      Files.deleteIfExists(fileToDelete);
    } catch (IOException e) {
      logger.warn(lang.entxt("ERROR_DELETING_FILE", fileToDelete, ""), e);
    }
  }
  
  /**
   * Either message field being non-null counts as an error; collectItemsToDownload and
   * checksumMatches are the methods here that set them.
   */
  private boolean hasError() {
    return messageEN != null || message != null;
  }
  
}
