/*
 * Builds a deployment job definition with no restart step after DBUPGRADE and an empty action
 * registered for POSTCHECKS. PDBSUPG is the final stage. PRECHECKS and PREFIXUPS are skipped under
 * fast deploy, and GRP is added only when uc.isRestoration() is true.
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

public class ProactiveFxDeploy extends JobDefinitionCreator {
  public ProactiveFxDeploy(
      UpgradeConfig uc,
      UpgradeJob job,
      UpgLogger logger) {
    super(uc, job, logger);
  }

  @Override
  public AutoUpgDefinition getDefinition() {
    // One negated value drives both PRECHECKS and PREFIXUPS, so they are kept or skipped together.
    boolean notFastDeploy = !UpgradeUtilities.useFastDeploy(uc, job, logger);
    logNoRestorationMsg();
    // POSTCHECKS is registered through addGenericMethod with an empty lambda. The stage keeps its
    // position between DBUPGRADE and POSTFIXUPS, but the action supplied for it does nothing.
    return new JobBuilder(this, logger)
        .addDispatcherMethodIf(Constants.IS_WINDOWS, dispatcherAction::windowServicesForDeploy, false)
        .addAutoUpgradeStageIf(uc.isRestoration(), Stage.GRP)
        .addAutoUpgradeStage(Stage.PREUPGRADE)
        .addAutoUpgradeStageIf(notFastDeploy, Stage.PRECHECKS)
        .addAutoUpgradeStageIf(notFastDeploy, Stage.PREFIXUPS)
        .addAutoUpgradeStage(Stage.DRAIN)
        .addAutoUpgradeStage(Stage.DBUPGRADE)
        .addGenericMethod(Stage.POSTCHECKS, () -> {}, true)
        .addAutoUpgradeStage(Stage.POSTFIXUPS)
        .addAutoUpgradeStage(Stage.POSTUPGRADE)
        .addAutoUpgradeStage(Stage.SYSUPDATES)
        .addAutoUpgradeStage(Stage.PDBSUPG)
        .create();
  }
}
