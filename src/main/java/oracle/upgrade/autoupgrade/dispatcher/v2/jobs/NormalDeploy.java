/*
 * Builds the full deployment job definition. It has optional Windows service and CREATEORACLEHOME
 * steps, an optional GRP stage, and PRECHECKS and PREFIXUPS unless fast deploy is used. Then come
 * the upgrade, a restart and the post-upgrade stages, with a statistics report step placed right
 * after POSTCHECKS.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.jobs;

import oracle.commons.context.Constants;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.JobDefinitionCreator;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobBuilder;
import oracle.upgrade.autoupgrade.upgStat.StatReport;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class NormalDeploy extends JobDefinitionCreator {
  public NormalDeploy(
      UpgradeConfig uc,
      UpgradeJob job,
      UpgLogger logger) {
    super(uc, job, logger);
  }

  @Override
  public AutoUpgDefinition getDefinition() {
    // Negated once so both conditional check stages follow the same fast-deploy decision.
    boolean notFastDeploy = !UpgradeUtilities.useFastDeploy(uc, job, logger);
    logNoRestorationMsg();
    // The report object is created here, but only createReports is passed as a method reference.
    // Reports are therefore produced when that step runs, after POSTCHECKS and before POSTFIXUPS.
    StatReport statReport = new StatReport(job, logger);

    // CREATEORACLEHOME is added before GRP and PREUPGRADE. When requested, it comes after the
    // Windows step and before every other stage.
    return new JobBuilder(this, logger)
        .addDispatcherMethodIf(Constants.IS_WINDOWS, dispatcherAction::windowServicesForDeploy, false)
        .addAutoUpgradeStageIf(uc.isCreateOracleHome(), Stage.CREATEORACLEHOME)
        .addAutoUpgradeStageIf(uc.isRestoration(), Stage.GRP)
        .addAutoUpgradeStage(Stage.PREUPGRADE)
        .addAutoUpgradeStageIf(notFastDeploy, Stage.PRECHECKS)
        .addAutoUpgradeStageIf(notFastDeploy, Stage.PREFIXUPS)
        .addAutoUpgradeStage(Stage.DRAIN)
        .addAutoUpgradeStage(Stage.DBUPGRADE)
        .addDispatcherMethod(dispatcherAction::restartDBInNormalModeAfterUpgradeWithDuringPFile, true)
        .addAutoUpgradeStage(Stage.POSTCHECKS)
          .addDispatcherMethod(statReport::createReports, true)
        .addAutoUpgradeStage(Stage.POSTFIXUPS)
        .addAutoUpgradeStage(Stage.POSTUPGRADE)
        .addAutoUpgradeStage(Stage.SYSUPDATES)
        .create();
  }
}
