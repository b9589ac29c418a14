package oracle.patch.dispatcher.actions;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.dispatcher.PatchBackBone;
import oracle.patch.pojo.PatchJob;
import oracle.upgrade.commons.dbinspector.tools.Unit;

/**
 * This thread monitors the gold image directory and reports the size of the the gold image file. This informs the caller approximately how much disk space has been
 * used. It does this by checking the files in the Gold Image directory whose names are word characters only and finding the one larger than 1MB whose size has
 * increased the most.
 */
class LogFileObserver extends PatchBackBone implements Runnable {

  private final Path goldImageDir;

  private final Map<Path, Long> pathSizeMap = new HashMap<>();
  private final Map<Path, Long> originalSizeMap = new HashMap<>();
  private final UpgLogger logger;
  private final Language lang = Language.getInstance();

  public LogFileObserver(Path goldImageDir, PatchJob job, UpgLogger logger) {
    super(job, logger);
    this.goldImageDir = Objects.requireNonNull(goldImageDir);
    this.logger = logger;
  }

  @Override
  public void run() {
    try {
      runObserver();
    } catch (IOException e) {
      updateMessage(lang.txt("CGI_SIZE_MSG", "?"));
      logger.warn(lang.entxt("CGI_OBSERVER_FAIL", e));
    }
  }

  /**
   * Determine the size of the gold image file and make that information available to the Caller (via {@link #updateMessage(String)}).
   *
   * @throws IOException
   */
  void runObserver() throws IOException {

    // Search for files in the Gold Image directory which have names that look like temporary names
    //  (word characters only). We record the size of these candidate files, and the file that grows
    //  the most is taken as the gold image file. Its size is then reported to the user.

    Pattern tempFilePattern = Pattern.compile("\\w{8,}"); // At least 8 characters
    List<Path> paths;
    try (Stream<Path> walk = Files.walk(goldImageDir, 1)) {
      paths = walk.filter(file -> Files.isRegularFile(file))
          .filter(candidate -> tempFilePattern.matcher(candidate.getFileName().toString()).matches()).collect(Collectors.toList());
    }

    if (paths.isEmpty()) {
      return;
    }

    // Record the size of every candidate file and also the original candidate file size.
    // The original candidate file size may be used later in {@link #findGoldImageFileSize()}.
    for (Path path : paths) {
      long size = Files.size(path);
      pathSizeMap.put(path, size);
      originalSizeMap.putIfAbsent(path, size);
    }

    // Find the likely Gold Image file using all the known temporary file sizes. Report that size to the user.

    Optional<Long> giFile = findGoldImageFileSize();
    giFile.ifPresent(size -> updateMessage(lang.txt("CGI_SIZE_MSG", getPrintableSize(size))));
  }

  /**
   * Find the Gold Image file in {@link #pathSizeMap} by finding the candidate path that has increased the most in size and has a size greater than 1MB.
   *
   * @return Optional with the size of the gold image file, or empty Optional if not found.
   */
  private Optional<Long> findGoldImageFileSize() {
    Long size = null;
    long maxDelta = -1;

    // Select the gold image file as the one that has increased the most in size
    // We also exclude files that are less than 1Mb (just to prevent mistakes)
    for (Map.Entry<Path, Long> e : pathSizeMap.entrySet()) {
      // Find original candidate size. If the candidate was not found, the original size will be zero.
      long oldSize = originalSizeMap.getOrDefault(e.getKey(), 0L);
      long curSize = e.getValue();
      long sizeDiff = curSize - oldSize;

      if ((sizeDiff > maxDelta) && curSize > Constants.c_mb) {
        size = curSize;
        maxDelta = sizeDiff;
      }
    }

    return Optional.ofNullable(size);
  }

  /**
   * Return a human-friendly description of the given size using the best units to report the given size
   */

  String getPrintableSize(long size) {
    if (size > Constants.c_tb) {
      return String.format("%.0fTB", Utilities.convertUnits(Unit.Bytes, size, Unit.TB, logger));
    } else if (size > Constants.c_gb) {
      return String.format("%.0fGB", Utilities.convertUnits(Unit.Bytes, size, Unit.GB, logger));
    } else if (size > Constants.c_mb) {
      return String.format("%.0fMB", Utilities.convertUnits(Unit.Bytes, size, Unit.MB, logger));
    } else {
      throw new IllegalArgumentException(String.valueOf(size));
    }
  }
}
