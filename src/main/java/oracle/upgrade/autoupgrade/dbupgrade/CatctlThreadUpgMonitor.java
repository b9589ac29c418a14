/*
 * Watches a database upgrade run and tracks the phase number reported by checkUpgradeProgress.
 * monitor first calls progress, which polls until its sleep total reaches the upgrade duration or
 * execute turns false. It then calls hungProgress, which polls until execute turns false and also
 * counts a change in v$session command activity as progress. The phase fields are shared, so
 * hungProgress compares against the phase that progress saw last. monitor returns the two phases'
 * sleep totals added together.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradePercentage;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeSysParameter;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public final class CatctlThreadUpgMonitor extends AbstractRunMonitor
{

  /**
   * Duration and wake-up values are read from the DB_UPGRADE system parameters, which are
   * converted by setTimerValueInMilliSec.
   */
  private final long durationTimer;

  private final long wakeUpTimer;

  private final UpgradeSettings settings = UpgradeSettings.getInstance();

  /**
   * Phase values from checkUpgradeProgress on the previous and latest poll; any difference between
   * them counts as progress.
   */
  private long prevPhase = 0L;

  private long currentPhase = 0L;

  CatctlThreadUpgMonitor(UpgradeConfig upgCfg, String catctlLogFile, File resumeFile, UpgLogger logger, String containerName, long maxNoOfPhases,
      Date todaysDate, TableBuilder<UpgradePercentage> tableBuilder, List<UpgradePercentage> upgradePercentages,
      ConcurrentHashMap<String, List<UpgradePercentage>> percentagesTable, int jobId)
  {
    super(upgCfg, catctlLogFile, resumeFile, logger, containerName, maxNoOfPhases, todaysDate, tableBuilder, upgradePercentages, percentagesTable, jobId);
    // The settings field is set before these calls run, because field initializers finish once
    // super returns.
    durationTimer = setDurationTimer();
    wakeUpTimer = setWakeupTimer();
  }

  @Override
  public void stopExecuting(int status)
  {
    super.stopExecuting(status);
  }

  @Override
  protected long setDurationTimer()
  {
    return catctlMonUtils.setTimerValueInMilliSec(settings.sysParam(UpgradeSysParameter.DB_UPGRADE_DURATION_TIMER));
  }

  @Override
  protected long setWakeupTimer()
  {
    return catctlMonUtils.setTimerValueInMilliSec(settings.sysParam(UpgradeSysParameter.DB_UPGRADE_WAKEUP_TIMER));
  }

  @Override
  protected long monitor()
  {
    long grandTotalTime = 0L;
    logger.info(BEGINMSG + lang.entxt("MONITOR_THREAD"));
    logger.info(lang.entxt("UPGRADE_MONITOR_VALUES", settings.sysParam(UpgradeSysParameter.DB_UPGRADE_DURATION_TIMER),
        settings.sysParam(UpgradeSysParameter.DB_UPGRADE_WAKEUP_TIMER)));
    grandTotalTime = progress();
    grandTotalTime += hungProgress();
    logger.info(ENDMSG + lang.entxt("MONITOR_THREAD"));
    return grandTotalTime;
  }

  @Override
  protected long progress()
  {
    long totalTimer = 0L;
    long totalTime = 0L;

    // Only polls made with the log file present and the database open add sleep time, so waiting
    // for either does not shorten the duration.
    while (totalTimer < durationTimer && execute)
    {
      if (autoUpgradeLogFile.exists() && database.isDBOpened(containerName, false))
      {
        prevPhase = currentPhase;
        currentPhase = catctlMonUtils.checkUpgradeProgress(prevPhase);
        totalTime = sleepTime(wakeUpTimer, 5000L);
        totalTimer += totalTime;
      }
      else
      {
        sleepTime(5000L, 5000L);
      }
    }

    // If execute is still true, the duration ran out. The English text goes to the log and the
    // localized text goes to the stage details.
    if (execute)
    {
      String msgeng = lang.entxt("UPGRADE_DURATION_TIMER_EXCEEDED", dbNamDsp);
      String msgloc = lang.txt("UPGRADE_DURATION_TIMER_EXCEEDED", dbNamDsp);
      logger.info(msgeng, msgloc);
      updateDetails(msgloc);
    }
    return totalTimer;

  }

  @Override
  protected long hungProgress()
  {
    long totalTimer = 0L;
    long totalTime = 0L;
    boolean isProgress = false;
    long grandTotalTime = 0L;
    String cmdsInProgress = "0";
    String prevCmdsInProgress = "0";
    // The summed session command column is compared as text between polls; any change means SQL
    // work is still moving.
    String sqlCommandsInProgress = "select (trim(sum(command))) from sys.v$session;";

    while (execute)
    {
      if (!database.isDBOpened(containerName, false))
      {
        sleepTime(5000L, 5000L);
      }
      else
      {
        prevPhase = currentPhase;
        currentPhase = catctlMonUtils.checkUpgradeProgress(prevPhase);
        isProgress = prevPhase != currentPhase;
        // The SQL fallback runs only when the phase did not move.
        if (!isProgress && database.isDBOpened(containerName, false))
        {
          prevCmdsInProgress = cmdsInProgress;
          try
          {
            // If the query throws, the old value is kept, so this poll shows no SQL change.
            cmdsInProgress = executeSql.doSqlCmds(Collections.singletonList(sqlCommandsInProgress), containerName, null, Boolean.valueOf(true));
          }
          catch (SQLException se)
          {
            logger.error(se.getMessage(), se);
          }
          if (!cmdsInProgress.equals(prevCmdsInProgress))
          {
            isProgress = true;
            // Update time on stage when progress is seen
            pulse();
          }
          catctlMonUtils.displaySqlStatementCount(prevCmdsInProgress, cmdsInProgress, isProgress);
        }

        progressAry.add(Boolean.valueOf(isProgress));
        // Checked before the current sleep is added. Example: if each sleepTime returns 200000,
        // totalTimer reaches 1000000 after five polls, so the sixth poll passes six entries to
        // checkProgress and starts a new window.
        if (totalTimer > 900000L)
        {
          catctlMonUtils.checkProgress(progressAry);
          totalTimer = 0L;
          progressAry.clear();
        }
        // Time spent waiting for a closed database is not added here, so it counts toward neither
        // the window nor the result.
        totalTime = sleepTime(wakeUpTimer, 5000L);
        totalTimer += totalTime;
        grandTotalTime += totalTime;
      }
    }
    return grandTotalTime;
  }
}
