/*
 * Defines the job that prepares a new home, with stages running in the order they are added.
 * GOLDIMAGE, ROOH, OH_PATCHING and ROOTSH are included only when their config condition holds, and
 * there is no DB_PATCHING stage.
 */
package oracle.patch.dispatcher.jobs;

import oracle.commons.context.Constants;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.def.PatchJobCreator;
import oracle.patch.dispatcher.def.PatchJobDefinition;
import oracle.patch.dispatcher.helper.PatchJobBuilder;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;

/**
 *
 * class to create a set creation new home journal stages this is used in
 * patching a home
 */
public class PatchCreateNewHome extends PatchJobCreator {

  public PatchCreateNewHome(final PatchJob job, final PatchConfig config,
      final UpgLogger logger) {
    super(job, config, logger);
  }

  @Override
  public PatchJobDefinition getDefinition() {
    // Conditions are read once, when the definition is built. GOLDIMAGE is skipped when a base
    // image is used, OH_PATCHING is skipped for RAC targets, and ROOTSH is skipped when
    // Constants.IS_WINDOWS is set.
    return new PatchJobBuilder(this, this.logger)
        .addJobStageIf(!this.config.isUseBaseImage(), PatchStage.GOLDIMAGE)
        .addJobStage(PatchStage.PREACTIONS)
        .addJobStage(PatchStage.EXTRACT)
        .addJobStage(PatchStage.DBTOOLS)
        .addJobStage(PatchStage.INSTALL)
        .addJobStageIf(this.config.isTargetOHReadOnly(), PatchStage.ROOH)
        .addJobStageIf(!this.config.isTargetDbRac(), PatchStage.OH_PATCHING)
        .addJobStage(PatchStage.OPTIONS)
        .addJobStageIf(!Constants.IS_WINDOWS, PatchStage.ROOTSH)
        .addJobStage(PatchStage.POSTACTIONS)
        .create();
  }
}
