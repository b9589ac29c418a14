/*
 * Builds a deployment job definition with these steps: an optional Windows service step, an
 * optional GRP stage, pre-upgrade stages, the upgrade and restart, then the post-upgrade stages.
 * NONCDBTOPDB is placed after POSTUPGRADE and just before SYSUPDATES.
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

public class NonCDB2PDBDeploy extends JobDefinitionCreator {
  public NonCDB2PDBDeploy(
      UpgradeConfig uc,
      UpgradeJob job,
      UpgLogger logger) {
    super(uc, job, logger);
  }

  @Override
  public AutoUpgDefinition getDefinition() {
    // Fast deploy drops PRECHECKS and PREFIXUPS together. GRP is decided separately, by
    // uc.isRestoration().
    boolean notFastDeploy = !UpgradeUtilities.useFastDeploy(uc, job, logger);
    // The inherited message call runs before the chain is built, at the point where Non20Deploy
    // logs its SID message instead.
    logNoRestorationMsg();

    // When the Windows condition holds, the service step is the first entry, ahead of every stage
    // including GRP.
    return new JobBuilder(this, logger)
        .addDispatcherMethodIf(Constants.IS_WINDOWS, dispatcherAction::windowServicesForDeploy, false)
        .addAutoUpgradeStageIf(uc.isRestoration(), Stage.GRP)
        .addAutoUpgradeStage(Stage.PREUPGRADE)
          .addAutoUpgradeStageIf(notFastDeploy, Stage.PRECHECKS)
          .addAutoUpgradeStageIf(notFastDeploy, Stage.PREFIXUPS)
          .addAutoUpgradeStage(Stage.DRAIN)
          .addAutoUpgradeStage(Stage.DBUPGRADE)
          .addDispatcherMethod(dispatcherAction::restartDBInNormalModeAfterUpgradeWithDuringPFile, true)
        .addAutoUpgradeStage(Stage.POSTCHECKS)
        .addAutoUpgradeStage(Stage.POSTFIXUPS)
        .addAutoUpgradeStage(Stage.POSTUPGRADE)
        .addAutoUpgradeStage(Stage.NONCDBTOPDB)
        .addAutoUpgradeStage(Stage.SYSUPDATES)
        .create();
  }
}
