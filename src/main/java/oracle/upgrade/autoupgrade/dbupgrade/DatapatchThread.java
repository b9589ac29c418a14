/*
 * Runs datapatch for one database or container as a callable upgrade step. DatapatchRu supplies
 * the choices that differ between applying and rolling back an RU, such as the process environment
 * and the log prefix. The run is guarded by an abort-monitor thread. Its exit status is then
 * passed through the log-error check and the abort-file check.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.util.List;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

public final class DatapatchThread extends AbstractRunCallable
{

  /**
   * Field initializers run after the superclass constructor returns, so this sees the upgCfg,
   * logger and job that constructor set.
   */
  private final DatapatchRu datapatchRu = new DatapatchRu(this.upgCfg, this.logger, this.getJob().getStage());

  DatapatchThread(UpgradeJob job, UpgradeConfig upgCfg, List<String> runCommand, String logFileName, String formattedDate, UpgLogger logger,
      String containerName, CheckForErrors checkForErrors, String catctlAbortFile, DbUpgUtils dbUpgUtils, String keystoreAlias)
  {
    super(job, upgCfg, runCommand, logFileName, formattedDate, logger, containerName, checkForErrors, catctlAbortFile, dbUpgUtils, keystoreAlias);
  }

  @Override
  protected int upgCallAction()
  {

    ExecuteProcess executeProcess = datapatchRu.getExecuteProcess();

    // With no container name, the database name labels the sync key and the abort thread.
    String dbNam = containerName != null ? containerName : upgCfg.getDbName();

    logger.info(lang.entxt("START"));
    logger.info(lang.entxt("BEGIN") + lang.entxt("UPGRADE_THREAD"));

    // Synchronize upgrade thread calls
    syncUpgThread(DatapatchThread.class, "datapatch_" + dbNam);

    // The prefix is "apply", "rollback" or empty, so the log name differs between applying and
    // rolling back an RU.
    String autoUpgradeLog = setUpgLogName(datapatchRu.getPrefix());

    AbortCatctlThread abortCatctlThread = startAbortThread(executeProcess, " abort_monitor_" + dbNam);

    int retStat = ExecuteCommand(executeProcess, autoUpgradeLog, keystoreAlias);

    // The abort thread is stopped before the log and abort-file checks.
    stopAbortThread(abortCatctlThread);
    // Each check gets the status from the step before it and returns a new one, so a later check
    // can still change the final result.
    retStat = checkAutoLogForErrors(autoUpgradeLog, retStat);

    retStat = checkForAbortFile(retStat);

    logger.info(lang.entxt("END") + lang.entxt("UPGRADE_THREAD"));
    logger.info(lang.entxt("STOP"));
    return retStat;
  }

}
