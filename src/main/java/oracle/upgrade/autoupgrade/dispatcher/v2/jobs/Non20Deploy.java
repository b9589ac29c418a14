/*
 * Builds a deployment job definition with these steps: an optional Windows service step, an
 * optional GRP stage, pre-upgrade work, the upgrade, a restart, NONCDBTOPDB and the post-upgrade
 * stages. GRP is added only when uc.isRestoration() is true. PRECHECKS and PREFIXUPS are both
 * dropped when fast deploy is chosen.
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

public class Non20Deploy extends JobDefinitionCreator {
  public Non20Deploy(UpgradeConfig uc, UpgradeJob uJob, UpgLogger logger) {
    super(uc, uJob, logger);
  }

  @Override
  public AutoUpgDefinition getDefinition() {
    // Computed once and negated, so PRECHECKS and PREFIXUPS always use the same answer and are
    // skipped or kept together.
    boolean notFastDeploy = !UpgradeUtilities.useFastDeploy(uc, job, logger);
    // The same message key is logged in two forms, lang.entxt and lang.txt, and both are filled
    // with the configured SID.
    logger.info(lang.entxt("DD_M1", uc.getSID()), lang.txt("DD_M1", uc.getSID()));

    // NONCDBTOPDB is placed right after the restart and before POSTCHECKS, whereas
    // NonCDB2PDBDeploy runs it after POSTUPGRADE.
    return new JobBuilder(this, logger)
        .addDispatcherMethodIf(Constants.IS_WINDOWS, dispatcherAction::windowServicesForDeploy, false)
        .addAutoUpgradeStageIf(uc.isRestoration(), Stage.GRP)
        .addAutoUpgradeStage(Stage.PREUPGRADE)
        .addAutoUpgradeStageIf(notFastDeploy, Stage.PRECHECKS)
        .addAutoUpgradeStageIf(notFastDeploy, Stage.PREFIXUPS)
        .addAutoUpgradeStage(Stage.DRAIN)
        .addAutoUpgradeStage(Stage.DBUPGRADE)
        .addDispatcherMethod(dispatcherAction::restartDBInNormalModeAfterUpgradeWithDuringPFile, true)
        .addAutoUpgradeStage(Stage.NONCDBTOPDB)
        .addAutoUpgradeStage(Stage.POSTCHECKS)
        .addAutoUpgradeStage(Stage.POSTFIXUPS)
        .addAutoUpgradeStage(Stage.POSTUPGRADE)
        .addAutoUpgradeStage(Stage.SYSUPDATES)
        .create();
  }
}
