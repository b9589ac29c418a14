/*
 * A job stage that builds a PatchGrp when it runs and asks it to drop its group, which can be cut
 * short through stopNow.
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

public class DropPatchGrp extends SimplePatchJobAction {

  PatchGrp grp;
  
  public DropPatchGrp(PatchConfig config, PatchJob job, UpgLogger jobLogger) {
    super(config, job, jobLogger);
  }

  @Override
  public boolean executePatchStage() throws CommonException {
    grp = new PatchGrp(config,job,logger,false);
    
    progress.updateProgressPercentage(95);
    // A CDB always passes CDB$ROOT; a non-CDB passes its SID.
    grp.dropGRP((config.isCdb() ? "CDB$ROOT" : config.getSid()));

    return true;
  }

  @Override
  public void stopNow() {
    // stopNow may arrive before executePatchStage has set grp, so a null grp is skipped.
    Optional.ofNullable(grp).ifPresent(Grp::killSwitch);
  }

}
