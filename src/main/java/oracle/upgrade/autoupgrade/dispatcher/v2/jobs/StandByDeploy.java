/*
 * Builds a short deployment job definition: an optional Windows service step, then DRAIN,
 * POSTUPGRADE and SYSUPDATES, with no checks, upgrade, restart or GRP stage.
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

public class StandByDeploy extends JobDefinitionCreator {
  public StandByDeploy(
      UpgradeConfig uc,
      UpgradeJob job,
      UpgLogger logger) {
    super(uc, job, logger);
  }

  @Override
  public AutoUpgDefinition getDefinition() {
    // The inherited restoration message is logged before the chain is built, and no GRP stage is
    // ever added in this job.
    logNoRestorationMsg();
    return new JobBuilder(this, logger)
        .addDispatcherMethodIf(Constants.IS_WINDOWS, dispatcherAction::windowServicesForDeploy, false)
        .addAutoUpgradeStage(Stage.DRAIN)
        .addAutoUpgradeStage(Stage.POSTUPGRADE)
        .addAutoUpgradeStage(Stage.SYSUPDATES)
        .create();
  }

}
