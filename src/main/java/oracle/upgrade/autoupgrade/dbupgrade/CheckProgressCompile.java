/*
 * Each call to run checks whether utlrp object compilation in one container has moved on; if it
 * has, run logs the latest object count and pulses the stage.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.autoupgrade.utils.schema.UtlrpProgressMonitor;

class CheckProgressCompile<STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
    extends CommonBackBone<STAGE, CONTEXT, JOB> implements Runnable
{
  private final UtlrpProgressMonitor utlrpMonitor;

  private final String conName;

  private final UpgLogger logger;

  private final Language lang = Language.getInstance();

  CheckProgressCompile(JOB job, ExecuteSql sql, String conName, UpgLogger logger)
  {
    super(job, logger);
    utlrpMonitor = new UtlrpProgressMonitor(sql, conName, logger);
    // The progress monitor is set up once here, before run can call hasProgess.
    utlrpMonitor.initialize();
    this.conName = conName;
    this.logger = logger;
  }

  @Override
  public void run()
  {
    if (utlrpMonitor.hasProgess())
    {
      logger.info(lang.entxt("CC_MSG1", conName, Long.valueOf(utlrpMonitor.getLastObjCount())));
      // pulse is called only when hasProgess reports progress; otherwise the stage time is left
      // unchanged.
      pulse();
    }
  }
}
