/*
 * Binds CommonBackBone to the upgrade's Stage, ContextValues and UpgradeJob types.
 */
package oracle.upgrade.autoupgrade.utils.schema;

import java.util.Objects;

import oracle.commons.config.Settings;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class BackBone extends CommonBackBone<Stage, ContextValues, UpgradeJob>
{
  /**
   * Resolves the job from AutoUpgradeMain.jobsTable by id and pairs it with the global logger from
   * Settings. An id not yet in the table throws NullPointerException, so the job must be
   * registered before a step is built.
   */
  protected BackBone(final int jobId)
  {
    this(Objects.requireNonNull(AutoUpgradeMain.jobsTable.get(jobId)), Settings.getInstance().getLogger());
  }

  protected BackBone(final UpgradeJob job, final UpgLogger logger)
  {
    super(job, logger);
  }

}
