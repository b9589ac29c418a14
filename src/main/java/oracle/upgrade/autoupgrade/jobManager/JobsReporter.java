/*
 * Holds one shared reporter for upgrade jobs, built from the upgrade settings singleton and
 * AutoUpgradeMain's jobs table and restore queue. The reporter treats SETUP and COMPLETED as its
 * boundary stages and job_was_restored as its restore marker.
 */
package oracle.upgrade.autoupgrade.jobManager;

import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public final class JobsReporter {
  private static oracle.commonx.jobManager.JobsReporter<Stage, ContextValues, UpgradeJob> reporter;
  static {
    setReporter();
  }

  private JobsReporter() {}

  /**
   * Replaces the shared reporter with a new one built from the current jobsTable and restoreQueue.
   * It is synchronized on the class together with getReporter, so a reader never sees the field
   * half-set.
   */
  public synchronized static void setReporter() {
    reporter =
        new oracle.commonx.jobManager.JobsReporter<>(UpgradeSettings.getInstance(),
            AutoUpgradeMain.jobsTable, AutoUpgradeMain.restoreQueue, Stage.SETUP, Stage.COMPLETED,
            ContextValues.job_was_restored);
  }

  public synchronized static oracle.commonx.jobManager.JobsReporter<Stage, ContextValues, UpgradeJob> getReporter() {
    return reporter;
  }
}
