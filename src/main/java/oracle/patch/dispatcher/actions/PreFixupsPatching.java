package oracle.patch.dispatcher.actions;

import java.util.Objects;

import oracle.commons.helpers.StageUtilities;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.def.PatchJobStage;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.autoupgrade.dbchecks.standard.checks.ChecksController;
import oracle.upgrade.autoupgrade.dbchecks.standard.fixups.FixUpsController;
import oracle.upgrade.commons.pojos.DBOpenMode;

/**
 * Run the pre fixups for a patch job, then run the checks that follow
 * the fixups.
 */

public class PreFixupsPatching extends CheckFixupAction {

  private ChecksController<PatchConfig, PatchStage, PatchContext, PatchJob> checksController;
  private FixUpsController<PatchConfig, PatchStage, PatchContext, PatchJob>  fixUpsController;

  /**
   * Create the patch job stage to run the pre-fixups for the patch.
   *
   * @param config The patch configuration
   * @param job The patch job
   * @param jobLogger The job logger
   *
   * @see PatchJobStage#run()
   */
  public PreFixupsPatching(PatchConfig config, PatchJob job, UpgLogger jobLogger) {
    this(config, job, null, jobLogger);
  }

  PreFixupsPatching(PatchConfig config, PatchJob job, IDbiUtils<PatchConfig, PatchStage, PatchContext, PatchJob> dbiUtils, UpgLogger jobLogger) {
    super(config, job, PatchStage.PREFIXUPS, dbiUtils, jobLogger);
  }

  @Override
  public void init(PatchJobStage jobStage) throws CommonException {
    super.init(jobStage);

    UpgLogger logger = Objects.requireNonNull(this.logger);
    fixUpsController = FixUpsController.newPreInstance(config, job, dbiUtils, logger);
    checksController = ChecksController.newPreFxInstance(config, job, dbiUtils, logger);
  }


  /**
   * Run the pre-fixups for the patch.
   *
   * @see #run()
   */
  @Override
  public boolean executePatchStage() throws CommonException {

    progress.updateProgressPercentage(10);

    generatePFiles();
    modifySeed(DBOpenMode.READ_WRITE);

    /*
     * Keep the objects invalid before patching, so the ones patching makes
     * invalid can be told apart afterwards.
     */
    createInvalidObjTables();

    /*
     * Run all the fixup programs in the fixup list, then run the checks
     * that follow the fixups.
     */
    fixUpsController.executeFixUps();
    generateFixupReports(fixUpsController);

    checksController.executeChecksAfterFixUps();
    generateCheckReports(checksController);

    // The fixups may have closed PDBs: open them again as they must be for patching
    reopenPdbs();

    // Report any fixups that failed at runtime.
    StageUtilities.evaluateFixupsForRuntimeFailures(fixUpsController, logger);

    return true;
  }

  @Override
  public void stopNow() {
    if (checksController != null) {
      checksController.stopNow();
    }
    if (fixUpsController != null) {
      fixUpsController.stopNow();
    }
  }

}
