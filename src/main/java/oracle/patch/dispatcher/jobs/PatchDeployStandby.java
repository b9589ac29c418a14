/*
 * Defines the standby deploy job. It builds and patches the new home and then runs DB_PATCHING,
 * with no prechecks, fixups, post checks, restore point or Windows service stages.
 */
package oracle.patch.dispatcher.jobs;

import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.def.PatchJobCreator;
import oracle.patch.dispatcher.def.PatchJobDefinition;
import oracle.patch.dispatcher.helper.PatchJobBuilder;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;

public class PatchDeployStandby extends PatchJobCreator {

  public PatchDeployStandby(PatchJob job, PatchConfig config, UpgLogger logger) {
    super(job, config, logger);
  }

  @Override
  public PatchJobDefinition getDefinition() {
    // Unlike PatchDeploy, ROOTSH is added unconditionally, with no Windows check, and PREACTIONS
    // runs before GOLDIMAGE rather than after it.
    return new PatchJobBuilder(this, this.logger)
        .addJobStage(PatchStage.PREACTIONS)
        .addJobStageIf(!this.config.isUseBaseImage(), PatchStage.GOLDIMAGE)
        .addJobStage(PatchStage.EXTRACT)
        .addJobStage(PatchStage.DBTOOLS)
        .addJobStage(PatchStage.INSTALL)
        .addJobStageIf(this.config.isTargetOHReadOnly(), PatchStage.ROOH)
        .addJobStageIf(!this.config.isTargetDbRac(), PatchStage.OH_PATCHING)
        .addJobStage(PatchStage.OPTIONS)
        .addJobStage(PatchStage.ROOTSH)
        .addJobStage(PatchStage.DB_PATCHING)
        .addJobStage(PatchStage.POSTACTIONS)
        .create();
  }

}
