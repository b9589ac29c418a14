package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradePercentage;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public final class CatctlThreadMon extends BackBone
{

  /**
   * Monitor object
   */
  private final AbstractRunMonitor catctlUpgMonitor;

  /**
   * Creates a catctl monitor background task thread. The thread will modulate the
   * behavior for DatapatchThread, or general upgrade
   * @param upgCfg Upgrade configuration object
   * @param catctlLogFile Path of the catctl log file
   * @param resumeFile {@link File} object of the resume log file
   * @param logger {@link UpgLogger} object
   * @param containerName Name of the container
   * @param maxNoOfPhases Maximum number of phases
   * @param todaysDate todays date
   * @param tableBuilder {@link TableBuilder} UX table object
   * @param upgradePercentages UG percentages object{@link UpgradePercentage}
   * @param percentagesTable A concurrent hash map containing progress for all containers
   * @param jobId The job id for which this stage is running
   */
  CatctlThreadMon(UpgradeConfig upgCfg, String catctlLogFile, File resumeFile, UpgLogger logger, String containerName, long maxNoOfPhases,
      Date todaysDate, TableBuilder<UpgradePercentage> tableBuilder, List<UpgradePercentage> upgradePercentages,
      ConcurrentHashMap<String, List<UpgradePercentage>> percentagesTable, int jobId)
  {
    super(jobId);

    // True for DatapatchThread, false for general upgrade thread
    if (upgCfg.isRunRu())
    {
      catctlUpgMonitor = new CatctlThreadDPMonitor(upgCfg, catctlLogFile, resumeFile, logger, containerName, maxNoOfPhases, todaysDate, tableBuilder,
          upgradePercentages, percentagesTable, jobId);
    }
    else
    {
      catctlUpgMonitor = new CatctlThreadUpgMonitor(upgCfg, catctlLogFile, resumeFile, logger, containerName, maxNoOfPhases, todaysDate, tableBuilder,
          upgradePercentages, percentagesTable, jobId);
    }
    catctlUpgMonitor.start();
  }

  Thread getCatctlThreadMonitorId()
  {
    return catctlUpgMonitor.getCatctlThreadMonitorId();
  }

  void stopExecuting(int status)
  {
    catctlUpgMonitor.stopExecuting(status);
  }
}
