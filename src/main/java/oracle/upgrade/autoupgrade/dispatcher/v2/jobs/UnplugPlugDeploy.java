/*
 * Builds a deployment job definition with these steps: an optional Windows service step and the
 * pre-upgrade stages, with PRECHECKS and PREFIXUPS skipped under fast deploy. Then come the
 * upgrade and restart, and UNPLUGWORK ahead of the post-upgrade stages.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.jobs;

import oracle.commons.context.Constants;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.JobDefinitionCreator;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobBuilder;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class UnplugPlugDeploy extends JobDefinitionCreator {
  public UnplugPlugDeploy(
      UpgradeConfig uc,
      UpgradeJob job,
      UpgLogger logger) {
    super(uc, job, logger);
  }

  @Override
  public AutoUpgDefinition getDefinition() {
    // Evaluated once so both conditional check stages use the same fast-deploy answer.
    boolean notFastDeploy = !UpgradeUtilities.useFastDeploy(uc, job, logger);
    // UNPLUGWORK sits after the restart and before POSTCHECKS, so the post checks run only once
    // that stage is done. Unlike the other deploy jobs here, no GRP stage or restoration message
    // is involved.
    return new JobBuilder(this, logger)
        .addDispatcherMethodIf(Constants.IS_WINDOWS, dispatcherAction::windowServicesForDeploy, false)
        .addAutoUpgradeStage(Stage.PREUPGRADE)
          .addAutoUpgradeStageIf(notFastDeploy, Stage.PRECHECKS)
          .addAutoUpgradeStageIf(notFastDeploy, Stage.PREFIXUPS)
          .addAutoUpgradeStage(Stage.DRAIN)
          .addAutoUpgradeStage(Stage.DBUPGRADE)
          .addDispatcherMethod(dispatcherAction::restartDBInNormalModeAfterUpgradeWithDuringPFile, true)
        .addAutoUpgradeStage(Stage.UNPLUGWORK)
        .addAutoUpgradeStage(Stage.POSTCHECKS)
        .addAutoUpgradeStage(Stage.POSTFIXUPS)
        .addAutoUpgradeStage(Stage.POSTUPGRADE)
        .addAutoUpgradeStage(Stage.SYSUPDATES)
        .create();
  }
}
