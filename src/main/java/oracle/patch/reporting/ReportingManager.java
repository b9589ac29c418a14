package oracle.patch.reporting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.IO100;
import oracle.patch.config.PatchSettings;
import oracle.patch.pojo.PatchDirectory;
import oracle.patch.reporting.progress.ProgressManager;
import oracle.patch.reporting.status.StatusManager;

/**
 * ReportingManager
 * <br>
 * Initializes <code>statusManager</code> and
 * <code>progressManager</code> and their 
 * corresponding files.
 * <br>
 * It also saves any prior reporting to a backup folder. 
 * <p>SEE ALSO...</p>
 * @see BackupReporting
 * @see ReportingFiles
 * @see StatusManager
 * @see ProgressManager
 */
public class ReportingManager {

  // singleton instance
  private static ReportingManager instance = null;
  // fields
  private final StatusManager statusManager;
  private final ProgressManager progressManager;
  /**
   * Class constructor
   * @throws CommonException if the status directory cannot be prepared
   */
  private ReportingManager() throws CommonException {
    PatchSettings settings = PatchSettings.getInstance();
    Path statusDir = Paths.get(settings.getGlobalLogsDir(), 
        PatchDirectory.STATUS_DIR.val());
    try {
      // save previous json and log status files
      (new BackupReporting(statusDir)).saveReporting();
      // create status directory if not exists
      Files.createDirectories(statusDir);
      // reporting managers
      this.statusManager = new StatusManager(statusDir);
      this.progressManager = new ProgressManager(statusDir);
    } catch(IOException e) {
      throw new IO100(e);
    }
  }
  /**
   * Initialize reporting manager
   * @throws CommonException if the status directory cannot be prepared
   */
  public static void initializeReporting() throws CommonException {
    ReportingManager.instance = new ReportingManager();
  }
  /**
   * Checks if reporting manager is initialized or not
   * @return <code>true</code> if reporting manager is initialized,
   *         <code>false</code> otherwise
   */
  public static boolean isInitialized() {
    return ReportingManager.instance != null;
  }
  /**
   * get Reporting manager's singleton
   * @return reporting manager
   */
  public static ReportingManager getReportingManager() {
    return Objects.requireNonNull(ReportingManager.instance);
  }
  /**
   * gets status manager
   * @return status manager
   * @see StatusManager
   */
  public static StatusManager getStatusManager() {
    return ReportingManager.getReportingManager().statusManager;
  }
  
  /**
   * gets progress manager
   * @return progress manager
   * @see ProgressManager
   */
  public static ProgressManager getProgressManager() {
    return ReportingManager.getReportingManager().progressManager;
  }
}
