package oracle.patch.utils.restore;

import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.autoupgrade.utils.rollback.Grp;

/**
 * Guaranteed restore point of the database of a patch job: created before the database is
 * patched, dropped once the job is done and used to flash the database back when the job is
 * restored.
 */
public class PatchGrp extends Grp<PatchConfig, PatchStage, PatchContext, PatchJob> {

  /**
   * @param config    configuration of the job
   * @param job       the job the restore point belongs to
   * @param logger    to use for logging
   * @param useSource true to run the statements from the source home, false from the target home
   */
  public PatchGrp(PatchConfig config, PatchJob job, UpgLogger logger, boolean useSource) {
    super(config, job, logger, useSource);
  }
}
