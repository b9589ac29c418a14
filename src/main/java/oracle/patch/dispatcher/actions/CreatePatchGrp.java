/*
 * Creates a guaranteed restore point for the job's database, on CDB$ROOT for a container database
 * and on the SID otherwise. The PatchGrp is built only when the stage runs, so stopNow does
 * nothing before then and otherwise calls the restore point's kill switch.
 */
package oracle.patch.dispatcher.actions;

import java.util.Optional;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.def.SimplePatchJobAction;
import oracle.patch.pojo.PatchJob;
import oracle.patch.utils.restore.PatchGrp;
import oracle.upgrade.autoupgrade.utils.rollback.Grp;

/**
 * This action creates a guaranteed restore point for the database of the job.
 */
public class CreatePatchGrp extends SimplePatchJobAction {

  /**
   * Null until executePatchStage runs; stopNow checks for this.
   */
  PatchGrp grp;


  /**
   * @param config
   *        the patch config object
   * @param job
   *        the current patch job
   * @param jobLogger
   *        the logger to be used for the current job
   */
  public CreatePatchGrp(PatchConfig config, PatchJob job, UpgLogger jobLogger) {
    super(config, job, jobLogger);
  }

  @Override
  public boolean executePatchStage() throws CommonException {
    grp = new PatchGrp(config, job, logger, true);
    /*
     * Update progress percentage
     * 
     */
    this.progress.updateProgressPercentage(10);
    grp.createGRP(config.isCdb() ? "CDB$ROOT" : config.getSid());
    return true;
  }

  @Override
  public void stopNow() {
    // Calls killSwitch only when a restore point run has started.
    Optional.ofNullable(grp).ifPresent(Grp::killSwitch);
  }
}
