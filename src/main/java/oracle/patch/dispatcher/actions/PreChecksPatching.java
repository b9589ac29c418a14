package oracle.patch.dispatcher.actions;

import java.util.Objects;

import oracle.commons.config.Settings;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.def.PatchJobStage;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.autoupgrade.dbchecks.standard.checks.ChecksController;
import oracle.upgrade.commons.pojos.DBOpenMode;

/**
 * Run the pre-checks for a patch job.
 */
public class PreChecksPatching extends CheckFixupAction {

  private ChecksController<PatchConfig, PatchStage, PatchContext, PatchJob> controller;

  /**
   * Create the job stage to run the pre-checks for the patch.
   * 
   * @param config The patch configuration
   * @param job The patch job
   * @param jobLogger The job logger
   * 
   * @see PatchJobStage#run() 
   */
  public PreChecksPatching(PatchConfig config, PatchJob job, UpgLogger jobLogger) {
    this(config, job, null, jobLogger);
  }
  
  PreChecksPatching(PatchConfig config, PatchJob job, IDbiUtils<PatchConfig, PatchStage, PatchContext, PatchJob> dbiUtils, UpgLogger jobLogger) {
    super(config, job, PatchStage.PRECHECKS, dbiUtils, jobLogger);
  }

  @Override
  public void init(PatchJobStage jobStage) throws CommonException {
    super.init(jobStage);
    controller = ChecksController.newPreInstance(config, job, dbiUtils, Objects.requireNonNull(logger));
  }

  

  /**
   * Run the pre-checks for the patch.
   * 
   * @see #run()
   */
  @Override
  public boolean executePatchStage() throws CommonException {
    try {
      progress.updateProgressPercentage(5);

      generatePFiles();

      modifySeed(DBOpenMode.READ_WRITE);
      return controller.executeChecks();

    } finally {
      generateCheckReports(controller);

      // In analyze mode, put the seed back to read-only
      if (Settings.getInstance().getDepMode() == DeployMode.ANALYZE) {
        modifySeed(DBOpenMode.READ_ONLY);
      }
    }
  }
  
  @Override
  public void stopNow() {
    if (controller != null) {
      controller.stopNow();
    }
  }

}
