/*
 * Builds the job definition of the upgrade mode: the database is already started in upgrade mode
 * from the target home, so only the database upgrade and the system updates run. On Windows the
 * upgrade service and the during-upgrade pfile are prepared first.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.jobs;

import oracle.commons.context.Constants;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.JobDefinitionCreator;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class Upgrade extends JobDefinitionCreator {
  public Upgrade(
      UpgradeConfig uc,
      UpgradeJob job,
      UpgLogger logger) {
    super(uc, job, logger);
  }

  @Override
  public AutoUpgDefinition getDefinition() {
    return new JobBuilder(this, logger)
        .addDispatcherMethodIf(Constants.IS_WINDOWS, dispatcherAction::windowsPreviousWork, false)
        .addAutoUpgradeStage(Stage.DBUPGRADE)
        .addAutoUpgradeStage(Stage.SYSUPDATES)
        .create();
  }
}
