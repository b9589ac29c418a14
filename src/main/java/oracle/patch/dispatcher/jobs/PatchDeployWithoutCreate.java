/*
 * Defines a deploy job that skips the home creation stages, going from GRP, PREACTIONS, PRECHECKS
 * and PREFIXUPS straight to DB_PATCHING. The Windows service handling matches PatchDeploy: created
 * after DB_PATCHING and deleted last, only when getWinCredentialO is empty.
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

public class PatchDeployWithoutCreate extends PatchJobCreator {

  public PatchDeployWithoutCreate(PatchJob job, PatchConfig config,
      UpgLogger logger) {
    super(job, config, logger);
  }

  @Override
  public PatchJobDefinition getDefinition() {
    // There is no UPGRMAN stage here. DROPGRP still depends on both restoration flags, and the
    // service deletion that shuts the database down comes after it in the stage order.
    return new PatchJobBuilder(this, this.logger)
        .addJobStageIf(this.config.isRestoration(), PatchStage.GRP)
        .addJobStage(PatchStage.PREACTIONS)
        .addJobStage(PatchStage.PRECHECKS)
        .addJobStage(PatchStage.PREFIXUPS)
        .addJobStage(PatchStage.DB_PATCHING)
        .addDispatcherMethodIf(Utilities.isWindows() &&
            !this.config.getWinCredentialO().isPresent(),
            () -> this.dispatcherAction.windowsServiceChanges(true), true)
        .addJobStage(PatchStage.POSTCHECKS)
        .addJobStage(PatchStage.POSTFIXUPS)
        .addJobStage(PatchStage.POSTACTIONS)
        .addJobStageIf(this.config.isRestoration() && this.config.isDropGRPAfterPatching(),
            PatchStage.DROPGRP)
        .addDispatcherMethodIf(Utilities.isWindows() &&
            !this.config.getWinCredentialO().isPresent(),
            () -> this.dispatcherAction.windowsServiceChanges(false), true)
        .create();
  }


}
