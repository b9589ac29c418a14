/*
 * Tracks what a job monitor has already seen and reported for one job. Each update call refreshes
 * the flags from a job snapshot. The monitor sets the hanging, error-reported and
 * restore-initiated marks in between. A stored monitorHashCode lets repeated identical snapshots
 * go unlogged unless debug is on.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.util.Objects;

import oracle.commons.config.Settings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

public class MonitorState<CONFIG extends CommonConfig, STAGE extends Enum<STAGE>, JOB extends CommonJob<STAGE, ?, JOB>> {
  private final Language lang = Language.getInstance();
  private final CONFIG config;
  private final STAGE restoreStage;
  private final UpgLogger logger;

  private boolean isHanging = false;
  private boolean errorReported = false;
  private boolean isRestoring = false;
  private boolean restoreInitiated = false;
  private int hashCode = 0;
  
  public MonitorState(CONFIG config, STAGE restoreStage, UpgLogger logger) {
    this.config = Objects.requireNonNull(config);
    this.restoreStage = restoreStage;
    this.logger = logger;
  }

  /**
   * Each snapshot clears the hanging mark. It keeps errorReported only while the status is still
   * ERROR, so a new error is reported once after a recovery.
   */
  public void update(JOB job) {
    logUpdate(job);
    if (job.getStatus() != Status.ERROR) {
      errorReported = false;
    }  
    isHanging = false;
    // The job counts as restoring only while it sits at restoreStage with an operation other than
    // STOPPED. Once that shows, the pending restoreInitiated mark is no longer needed.
    isRestoring = job.getStage() == restoreStage && job.getOperation() != Operation.STOPPED;
    if (isRestoring) {
      restoreInitiated = false;
    }
    hashCode = job.monitorHashCode();
  }
  
  private void logUpdate(JOB job) {
    boolean isDebug = Settings.getInstance().isDebug();    
    // With hashCode starting at 0, the first update logs unless the job's monitorHashCode is
    // itself 0. After that, only changed snapshots log, or every one in debug mode.
    if (isDebug || job.monitorHashCode() != hashCode) {
      logger.info(lang.entxt("JM_JOB_UPDATE", job.toString()));
    }
  }

  public CONFIG getConfig() {
    return config;
  }

  public boolean isHanging() {
    return isHanging;
  }
  
  public boolean isErrorReported() {
    return errorReported;
  }
  
  /**
   * Stays true from setRestoreInitiated(true) until an update shows the job at restoreStage,
   * covering the gap before the job reports the restore.
   */
  public boolean isRestoring() {
    return isRestoring || restoreInitiated;
  }

  public void setHanging() {
    isHanging = true;
  }

  public void setErrorReported() {
    errorReported = true;
  }

  public void setRestoreInitiated(boolean restoreInitiated) {
    this.restoreInitiated = restoreInitiated;
  }
}
