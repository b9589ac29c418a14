/*
 * Builds the deployment job definition of a relocation: the source is checked and drained, then
 * each PDB (or the non-CDB) is relocated into the target CDB by CLONEPDB; refreshable clones get their
 * last refresh and leave the refresh mode in REFRESHPDB. The relocated source is
 * closed when its clone entry asks for it, the new PDBs are opened and get their TDE keys, and the
 * upgrade follows, with UNPLUGWORK (the non-CDB conversion) ahead of the post-upgrade stages.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.jobs;

import oracle.commons.context.Constants;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.clonepdb.AutoPDBRefreshOrchestrator;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.JobDefinitionCreator;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobBuilder;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class UnplugRelocate extends JobDefinitionCreator {
  public UnplugRelocate(
      UpgradeConfig uc,
      UpgradeJob job,
      UpgLogger logger) {
    super(uc, job, logger);
  }

  @Override
  public AutoUpgDefinition getDefinition() {
    // One answer for both check stages, as in the other deploy jobs.
    boolean notFastDeploy = !UpgradeUtilities.useFastDeploy(uc, job, logger);
    return new JobBuilder(this, logger)
        .addDispatcherMethodIf(Constants.IS_WINDOWS, dispatcherAction::windowServicesForDeploy, false)
        .addAutoUpgradeStage(Stage.PREUPGRADE)
          .addAutoUpgradeStageIf(notFastDeploy, Stage.PRECHECKS)
          .addAutoUpgradeStageIf(notFastDeploy, Stage.PREFIXUPS)
          .addAutoUpgradeStage(Stage.DRAIN)
          .addAutoUpgradeStage(Stage.CLONEPDB)
          .addAutoUpgradeStageIf(uc.getClonedDBs().stream().anyMatch(AutoPDBRefreshOrchestrator::isRefreshable),
                  Stage.REFRESHPDB)
          .addDispatcherMethod(dispatcherAction::closeRelocateSource, true)
          .addDispatcherMethod(dispatcherAction::openPdbsAndImportKeys, true)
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
