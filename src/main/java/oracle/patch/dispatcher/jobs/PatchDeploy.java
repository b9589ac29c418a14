/*
 * Defines the full deploy job: optional GRP, the pre stages, the new-home stages, DB_PATCHING, the
 * post stages and an optional DROPGRP, in the order they are added. On Windows, when
 * getWinCredentialO is empty, two dispatcher methods bracket the post stages. One creates and
 * starts the service after DB_PATCHING and then opens all PDBs for a CDB, and the other stops and
 * deletes the service at the very end.
 */
package oracle.patch.dispatcher.jobs;

import oracle.commons.helpers.Utilities;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.def.PatchJobCreator;
import oracle.patch.dispatcher.def.PatchJobDefinition;
import oracle.patch.dispatcher.helper.PatchJobBuilder;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;

public class PatchDeploy extends PatchJobCreator {

  public PatchDeploy(final PatchJob job, final PatchConfig config,
      final UpgLogger logger) {
    super(job, config, logger);
  }

  @Override
  public PatchJobDefinition getDefinition() {
    // UPGRMAN is added only when the RMAN catalog connect string is not "N/A", compared ignoring
    // case. DROPGRP needs both restoration and isDropGRPAfterPatching, so it can only follow a GRP
    // stage added at the start. The final service call shuts the database down before it removes
    // the service.
    return new PatchJobBuilder(this, this.logger)
      .addJobStageIf(this.config.isRestoration(), PatchStage.GRP)
      .addJobStage(PatchStage.PREACTIONS)
      .addJobStage(PatchStage.PRECHECKS)
      .addJobStage(PatchStage.PREFIXUPS)
      .addJobStageIf(!this.config.isUseBaseImage(), PatchStage.GOLDIMAGE)
      .addJobStage(PatchStage.EXTRACT)
      .addJobStage(PatchStage.DBTOOLS)
      .addJobStage(PatchStage.INSTALL)
      .addJobStageIf(this.config.isTargetOHReadOnly(), PatchStage.ROOH)
      .addJobStageIf(!this.config.isTargetDbRac(), PatchStage.OH_PATCHING)
      .addJobStage(PatchStage.OPTIONS)
      .addJobStageIf(!Utilities.isWindows(), PatchStage.ROOTSH)
      .addJobStage(PatchStage.DB_PATCHING)
      .addDispatcherMethodIf(Utilities.isWindows() &&
          !this.config.getWinCredentialO().isPresent(),
          () -> this.dispatcherAction.windowsServiceChanges(true), true)
      .addJobStage(PatchStage.POSTCHECKS)
      .addJobStage(PatchStage.POSTFIXUPS)
      .addJobStageIf(!this.config.getRmanCatalogConnectString().equalsIgnoreCase("N/A"), PatchStage.UPGRMAN)
      .addJobStage(PatchStage.POSTACTIONS)
      .addJobStageIf(this.config.isRestoration() && this.config.isDropGRPAfterPatching(),
          PatchStage.DROPGRP)
      .addDispatcherMethodIf(Utilities.isWindows() &&
          !this.config.getWinCredentialO().isPresent(),
          () -> this.dispatcherAction.windowsServiceChanges(false), true)
      .create();
  }


}
