package oracle.patch.reporting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.stream.Stream;

import oracle.commons.config.Settings;
import oracle.commons.helpers.Utilities;

/**
 * Back up previous progress and status logs
 * <br>
 * The <code>BackupReporting.saveReporting</code> method checks if there are 
 * progress and status logs from a previous execution. It will save 
 * these logs by renaming the directory to: 
 * <p><code>status_YYYY_MM_DD_hh_mm_ss</code></p>
 * <br>
 */
class BackupReporting {
  // private fields
  private final Path statusDir;
  /**
   * Class constructor
   * @param statusDir status directory
   */
  public BackupReporting(Path statusDir) {
    this.statusDir = statusDir;
  }
  /**
   * Save progress and status from previous execution.
   * @throws IOException if a file I/O error occurs
   * @see BackupReporting
   */
  void saveReporting() throws IOException {
    if (!Settings.getInstance().isFirstExecution())
      return;
    
    if (!Files.isDirectory(statusDir))
      return;
    
    try (Stream<Path> entries = Files.list(statusDir)) {
      if (!entries.findAny().isPresent())
        return;
    }
    
    // status dir creation time
    Instant statusCreation = Files
        .readAttributes(statusDir, BasicFileAttributes.class)
        .creationTime()
        .toInstant();
    
    LocalDateTime statusDate = statusCreation.atZone(
        ZoneId.systemDefault()).toLocalDateTime();
    
    // target status backup directory name
    String targetName = String.format("status_%s", 
        Utilities.getDateStr(statusDate, "yyyy_MM_dd_HH_mm_ss"));
    
    // return if target exists
    Path targetDir = statusDir.getParent().resolve(targetName);
    if (Files.exists(targetDir))
      return;
    
    // rename status directory
    Files.move(statusDir, targetDir);
  }
}
