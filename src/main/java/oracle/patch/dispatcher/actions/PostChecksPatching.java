package oracle.patch.dispatcher.actions;

import java.util.Objects;

import oracle.commons.pojo.IDbiUtils;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.def.PatchJobStage;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.autoupgrade.dbchecks.standard.checks.ChecksController;
import oracle.upgrade.commons.pojos.DBOpenMode;

/**
 * Run the post checks for a patch job.
 */


public class PostChecksPatching extends CheckFixupAction {

  private ChecksController<PatchConfig, PatchStage, PatchContext, PatchJob> controller;

  /**
   * Create the job stage to run the post-checks for the patch.
   *
   * @param config The patch configuration
   * @param job The patch job
   * @param jobLogger The job logger
   *
   * @see PatchJobStage#run()
   */
  public PostChecksPatching(PatchConfig config, PatchJob job, UpgLogger jobLogger) {
    this(config, job, null, jobLogger);
  }

  PostChecksPatching(PatchConfig config, PatchJob job, IDbiUtils<PatchConfig, PatchStage, PatchContext, PatchJob> dbiUtils, UpgLogger jobLogger) {
    super(config, job, PatchStage.POSTCHECKS, dbiUtils, jobLogger);
  }

  @Override
  public void init(PatchJobStage jobStage) throws CommonException {
    super.init(jobStage);
    controller = ChecksController.newPostInstance(config, job, dbiUtils, Objects.requireNonNull(logger));
  }

  /**
   * Run the post-checks for the patch.
   *
   * @see #run()
   */

  @Override
  public boolean executePatchStage() throws CommonException {
    try {
      progress.updateProgressPercentage(10);
      modifySeed(DBOpenMode.READ_WRITE);
      return controller.executeChecks();
    } finally {
      generateCheckReports(controller);
    }
  }

  @Override
  public void stopNow() {
    if (controller != null) {
      controller.stopNow();
    }
  }

}
