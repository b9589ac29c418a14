/*
 * Drives one database upgrade or patch job. The constructor builds helpers from the config. It
 * then calls initGlobals, which works out log file patterns, the catctl abort file path and pfile
 * paths, and takes the process runner and database handle from DatapatchRu. upgradeStartUp
 * installs a shutdown hook, checks the catctl version and calls upgradeDriver, which opens the
 * database if needed, runs DbUpgThreads and analyses the logs. stopNow and abortDbUpgrade cancel a
 * running job through the abort file and the database, and set the shared abortUpgrade flag, which
 * makes the upgrade paths return a failure status instead of throwing.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.io.pfile.PFileScope;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.HookChain;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.Stoppable;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dbupgrade.loganalysis.LogAnalyzer;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.dbstate.StateUtils;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1400;
import oracle.upgrade.autoupgrade.utils.errors.UPG1401;
import oracle.upgrade.autoupgrade.utils.errors.UPG1415;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.dbinspector.checks.old_time_zones_exist;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Perform the tasks that are needed to upgrade or patch a database.
 */
public final class DbUpgrade extends BackBone implements Stoppable {

  private final Language           lang                    = Language.getInstance();
  private final UpgradeSettings    settings                = UpgradeSettings.getInstance();
  private final String             dbName;
  private final String             sid;
  private final String             logDir;
  private final String             upgradeNode;
  private final String             sourceHome;
  private final String             targetHome;
  /**
   * Display patterns for the upgrade, catctl and user logs; empty until initGlobals fills them,
   * after which upgradeStartUp hands them to UpgradeHook.
   */
  private String                   dispUpgradeLog          = "";
  private String                   dispCatctlLog           = "";
  private String                   dispUserLog             = "";
  /**
   * Path of catctl_abort.txt in the upgrade directory; creating it requests a cancel, and
   * abortDbUpgrade waits while it still exists.
   */
  private String                   catctlAbortFile         = "";
  /**
   * These three pfile paths feed the openPfile choice in upgradeDriver; in UPGRADE deploy mode
   * initGlobals replaces the last two.
   */
  private String                   beforeUpgradePfile      = "";
  private String                   duringUpgradePfile      = "";
  private String                   afterUpgradePfile       = "";
  private final String             STARTMSG                = lang.entxt("START");
  private final String             STOPMSG                 = lang.entxt("STOP");
  private final String             BEGINMSG                = lang.entxt("BEGIN");
  private final String             ENDMSG                  = lang.entxt("END");
  /**
   * Both are null until initGlobals copies them from datapatchRu, so every later method depends on
   * the constructor having finished.
   */
  private ExecuteProcess           executeProcess          = null;
  private final DatapatchRu        datapatchRu;
  private Database                 database                = null;
  /**
   * Captured once per object; formattedDate turns it into 14 digits, year through second, which
   * the log patterns embed to match only this run's files.
   */
  private final Date               todaysDate;
  private final String             formattedDate;
  /**
   * Set by abortDbUpgrade; while true, upgradeStartUp and upgradeDriver return a failure status
   * instead of rethrowing.
   */
  private boolean                  abortUpgrade            = false;
  /**
   * Only created in upgradeDriver, so non-null means catctl work began; that gates the summary
   * report and the thread stop in stopNow.
   */
  private DbUpgThreads             dbUpgThreads            = null;
  private final DbUpgUtils         dbUpgUtils;
  /**
   * Selects PATCH_ or UPGRADE_ message keys and, in initGlobals, the datapatch log names.
   */
  private final boolean            isRu;
  /**
   * Required config parameters
   */
  private final UpgradeConfig upgCfg;
  private final UpgLogger          logger;

  public DbUpgrade(UpgradeConfig upgCfg, UpgLogger logger, int jobId) {
    super(jobId);
    this.logger = logger;

    this.dbName = upgCfg.getDbName();
    this.sourceHome = upgCfg.getSourceHome();
    this.targetHome = upgCfg.getTargetHome();
    this.sid = upgCfg.getSID();
    this.logDir = upgCfg.getLogDir();
    this.upgradeNode = upgCfg.getUpgradeNode();

    this.upgCfg = upgCfg;
    this.isRu = upgCfg.isRunRu();
    this.dbUpgUtils = new DbUpgUtils(this.upgCfg, this.logger);

    this.todaysDate = new Date();
    SimpleDateFormat formatter;
    formatter = new SimpleDateFormat("yyyyMMddHHmmss");
    this.formattedDate = formatter.format(this.todaysDate);

    // Must be built before initGlobals, which reads its restore flag, process runner and database.
    this.datapatchRu = new DatapatchRu(this.upgCfg, this.logger, getJob().getStage());

    initGlobals();
  }

  @Override
  public void stopNow() {
    logger.info(lang.entxt("START"));

    // The abort file and database abort run first, then the catctl threads are stopped if they
    // were ever started.
    abortDbUpgrade();
    if (dbUpgThreads != null)
      dbUpgThreads.stopNow();

    logger.info(lang.entxt("END"));
  }

  /**
   * Abort a running Oracle upgrade.
   *
   * @return status of the abort request
   */
  public int abortDbUpgrade() 
  {
    logger.info(lang.entxt("START"));

    long currentWait = 0;
    // The wait for catctl to take the cancel lasts at most 90,000 ms, checked every 5,000 ms, so
    // at most 18 polls.
    int durationWait = 90_000;
    int pingCheckInterval = 5000; // every 5 seconds
    ExecuteSql executeSql = datapatchRu.getExecuteSql();

    new CheckForErrors(datapatchRu.getOraHome(), upgCfg.getSID(), logger,
        upgCfg.getIgnoreErrorsAry(), getJob());
    DbUpgOpen dbUpgOpen = new DbUpgOpen(this.upgCfg, this.logger,
        getJob().getJobId(), getJob().getStageName());

    DbPostUpgActions dbPostUpgActions = new DbPostUpgActions(this.upgCfg, this.logger,
        datapatchRu.getOraHome(), getJob().getJobId(), executeSql, dbUpgUtils,
        dbUpgOpen);

    logger.info(STARTMSG);
     
    // Create the cancel file or see if it already exists
    File catctlAbortRecord = null;

    try {

      // The flag is raised before the file is touched so a failure that surfaces in upgradeDriver
      // meanwhile is not rethrown.
      this.abortUpgrade = true;
      catctlAbortRecord = new File(this.catctlAbortFile);

      // An existing file is reused; if creation fails it is only logged, and the wait below falls
      // back to a fixed full-length sleep.
      if (!catctlAbortRecord.exists()) {
        logger.info(lang.entxt("ABORT_FILE", this.catctlAbortFile));
        catctlAbortRecord.createNewFile();
      }

    }

    catch (IOException e) {
      logger.infoBoth("CREATE_FILE_FAILED", this.catctlAbortFile, e.getMessage());
    }

    logger.info(lang.entxt("ABORT_UPG_CODE"));
    // The database abort status is what this method returns; the file wait below does not change
    // it.
    int retstat = database.dbAbortUpgrade(getJob().getJobId(), getJob().getStage(),
        null);

    // Sleep to ensure the file is on the system we need to wait to
    // make sure catctl.pl sees the cancel in catctl_abort.txt.
    try {

      // While the file exists, poll until it is gone or 90 s pass; for example, if it vanishes
      // after 12 s the loop exits after the third poll at 15,000 ms. With no file, sleep the full
      // 90 s.
      if (catctlAbortRecord.exists()) {

        while (catctlAbortRecord.exists() && (currentWait < durationWait)) {
          TimeUnit.MILLISECONDS.sleep(pingCheckInterval);
          currentWait += pingCheckInterval;
        }

      }

      else {
        TimeUnit.MILLISECONDS.sleep(durationWait);
      }

    }

    catch (InterruptedException e) {
      // Restores the interrupt flag; the wait simply ends early and the abort status is still
      // returned.
      Thread.currentThread().interrupt();
    }

    logger.info(STOPMSG);
    logger.info(lang.entxt("END"));

    return retstat;
  }

  /**
   * Run the upgrade with a shutdown hook installed and clean up afterwards.
   */
  UpgradeStatus upgradeStartUp() throws AutoUpgException {
    logger.info(STARTMSG);

    boolean executionError = false;
    String errorMessage = lang.txt("NONE");

    //to collect the start timestamp of upgrade
    if(!getFromCache(ContextValues.upg_start_date).isPresent())
    {
        saveToCache(ContextValues.upg_start_date, todaysDate);
        long startTime = System.currentTimeMillis();
        saveToCache(ContextValues.upg_start_millis, startTime);
    }

    String message = lang.txt("START_JOB", lang.txt("UPGRADE_OPERATION", dbName));
    updateDetails(message);

    logger.info(lang.entxt("HOOK_M2"));
    // The hook is registered with the JVM so an interrupted process can still handle the upgrade;
    // HookChain is told it is active until the finally block clears it.
    UpgradeHook upgradeHook = new UpgradeHook(logger, database, dispUserLog,
        dispUpgradeLog, dispCatctlLog, this);
    logger.info(lang.entxt("HOOK_M1"));
    HookChain.getInstance().setUpgradeHookActive(true);
    Runtime.getRuntime().addShutdownHook(upgradeHook);
    UpgradeStatus retStat = new UpgradeStatus(0);
    logger.info(lang.entxt("HOOK_M3"));

    try 
    {
      logger.info(lang.entxt("HOOK_M4"));
      // A nonzero catctl version check skips upgradeDriver and becomes the returned status.
      retStat = new UpgradeStatus((dbUpgUtils.checkCatctlVersion(true)));

      if (retStat.getStatus() == 0) 
      {
        logger.info(lang.entxt("HOOK_M5"));
        retStat = upgradeDriver();
        logger.info(lang.entxt("HOOK_M6"));
      }
    }

    catch (AutoUpgException e) 
    {
      executionError = true;
      retStat = new UpgradeStatus(1);
      String msgeng = lang.entxt("UPGRADE_EXCEPTION", dbName);
      String msgloc = lang.txt("UPGRADE_EXCEPTION", dbName);
      retStat.processError(logger, msgeng);
      logger.error(msgeng, e, msgloc); 
      updateDetails(msgloc);

      // If the hook has already run, the failure is reported as a Ctrl-C interruption (UPG1415);
      // otherwise the original exception is rethrown. With abortUpgrade set neither is thrown and
      // status 1 is returned.
      if (upgradeHook.getIsUpgradeHookRun()) 
      {
        if (!this.abortUpgrade)
          throw new UPG1415(lang.txt("UPGRADE_CTRL_C", dbName));
      }

      else 
      {
        errorMessage = e.getMessage();

        if (!this.abortUpgrade)
          throw e;

      }

    }

    finally {

    // Runs after success and after a throw; the summary report is produced only once catctl work
    // has started.
    if (dbUpgThreads != null)
      finishCatctlWork();

    // Blocks in one-second steps until the hook reports done; an interrupt ends the wait.
    while (!upgradeHook.getIsUpgradeHookDone()) 
    {
      try 
      {
        TimeUnit.SECONDS.sleep(1);
        continue;
      }

      catch (InterruptedException e) 
      {
        break;
      }

    }
    
    // Removing the hook and clearing the HookChain flag keeps a later JVM exit from running it
    // again.
    Runtime.getRuntime().removeShutdownHook(upgradeHook);
    HookChain.getInstance().setUpgradeHookActive(false);
    String msg;

    // Progress is marked successful only for status 0; the detail line gets the database name plus
    // the result text either way.
    if (retStat.getStatus() == 0) 
    {
      msg = lang.txt("RETURN_SUCCESS");
      this.progress.updateProgressStatusSuccess();
    }

    else
      msg = lang.txt("RETURN_ERROR");

    updateDetails(dbName + "-" + msg);
    logger.info(STOPMSG);
      
    }

    return retStat;
  }

  // This will run the UPG Summary Report.
  private void finishCatctlWork() 
  {

    logger.info(lang.entxt("START"));

    // Proactive fixups skip the summary report.
    if (Utilities.isProactiveFixups(this.upgCfg)) 
    {
      logger.info(lang.entxt("USG_MX7", getJob().getStage().name()));
      return;
    }

    // For regular phases generate the summary report
    UpgSummaryGenerator summaryGenerator = new
     UpgSummaryGenerator(this.upgCfg, getJob().getJobId(), logger);
    summaryGenerator.create();
    logger.info(lang.entxt("END"));

  }

  /**
   * Start Catctl process which will handle the executable
   *
   * @return status of the upgrade
   */
  private UpgradeStatus upgradeDriver() throws AutoUpgException {
    String msgeng;
    String msgloc;
    msgeng = msgloc = "";
    logger.info(STARTMSG);
    String message = lang.txt("DBOPEN_UPGRADE", dbName);
    updateDetails(message);
    boolean isRac = upgCfg.getRACInfo().isClusterwareResource();
    boolean tryToOpen;
    boolean isRunOldTimeZones = upgCfg.isRunCheck(old_time_zones_exist.class);
    // Restore uses the before pfile; otherwise RAC uses the during pfile; otherwise the old time
    // zone check selects the after pfile; otherwise an empty string. For example, a non-restore,
    // non-RAC job running that check opens with afterUpgradePfile.
    String openPfile = datapatchRu.isRuRestore() ? beforeUpgradePfile : (isRac ? duringUpgradePfile : (isRunOldTimeZones ? afterUpgradePfile : ""));

    // When no open is needed, the database is taken to be ready and only DBOPEN_UPGRADE_OKAY is
    // logged.
    tryToOpen = dbUpgUtils.isDBOpenRequired(database, job.getStage(),
        this.settings.getDepMode());

    if (tryToOpen) 
    {
      // Normal-mode patching opens normally with openPfile; otherwise only the root is opened for
      // upgrade with the during pfile. A nonzero result aborts with UPG1401.
      UpgradeStatus retStat = upgCfg.isPatchingInNormalMode()
          ? new UpgradeStatus(database.dbOpenNormal(openPfile))
          : new UpgradeStatus(database.dbOpenForUpgradeRootOnly
           (duringUpgradePfile));

      if (retStat.getStatus() != 0) 
      {
        msgloc = upgCfg.isPatchingInNormalMode()
            ? lang.txt("DBOPEN_NORMAL_MODE_FAILED", dbName)
            : lang.txt("DBOPEN_UPGRADE_MODE_FAILED", dbName);
        throw new UPG1401(msgloc);
      }

    }

    else
      logger.info(lang.entxt("DBOPEN_UPGRADE_OKAY", dbName));

    // DbUpgThreads receives this job's process runner and construction timestamp.
    dbUpgThreads = new DbUpgThreads(upgCfg, logger, getJob().getJobId(),
        executeProcess, formattedDate, todaysDate);
    AutoUpgException auExc = null;
    UpgradeStatus retStat;

    // A nonzero status and a thrown exception both become UPG1400; in the exception case the
    // status is forced to 1 and the cause is wrapped.
    try
    {
      retStat = dbUpgThreads.upgradeDriver();

      if (retStat.getStatus() != 0) 
      {
        String msg = this.isRu ? "PATCH_FAILED" : "UPGRADE_FAILED";
        msgloc = lang.txt(msg, dbName);
        auExc = new UPG1400(msgloc);
      }

    }

    catch (AutoUpgException e) 
    {
      retStat = new UpgradeStatus(1);
      String msg2 = this.isRu ? "PATCH_FAILED" : "UPGRADE_FAILED";
      msgloc = lang.txt(msg2, dbName);
      auExc = new UPG1400(e, msgloc);
    }

    if (retStat.getStatus() != 0) 
    {
      String msg = this.isRu ? "PATCH_FAILED" : "UPGRADE_FAILED";
      msgeng = lang.entxt(msg, dbName);
      retStat.processError(logger, msgeng);

      // During an abort the failure is only logged, and control falls through to log analysis and
      // returns the nonzero status.
      if (!this.abortUpgrade) 
      {
        auExc.setStatusErrorMsg(lang.txt(msg, dbName));
        throw auExc;
      }

    }

    else
    {
     String msg2 = this.isRu ? "PATCH_SUCCESS" : "UPGRADE_SUCCESS";
     msgeng = lang.entxt(msg2, dbName);
     msgloc = lang.txt(msg2, dbName);
     logger.info(msgeng, msgloc);
    }

    // Reached after success or after an aborted failure; analysis errors only produce warnings.
    upgradeLogsAnalyze();
    logger.info(STOPMSG);
    return retStat;
  }

  /**
   * Analyses the log files using a LogAnalyzer; failures are only logged as
   * warnings.
   */

  private void upgradeLogsAnalyze() {
    logger.info(lang.entxt("START"));

    try {
      LogAnalyzer logAnalyzer = new LogAnalyzer(this.upgCfg, logger);
      logAnalyzer.analyze();
    }

    catch (IOException e) {
      logger.warn(e.getMessage());
    }

    logger.info(lang.entxt("STOP"));
  }

  /**
   * Initialize misc. parameters
   */
  private void initGlobals() 
  {
    logger.info(STARTMSG);
    logger.info(BEGINMSG + lang.entxt("CONFIG"));

    String upgDir = this.upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name());
    String jobDir =
        this.upgCfg.path(UpgradeDirectory.JOB_DIRECTORY.name());
    // The trailing wildcard matches any suffix after this run's timestamp.
    this.dispUpgradeLog = upgDir + Constants.FILE_SEP + "autoupgrade"
        + this.formattedDate + "*.log";
    this.dispCatctlLog = upgDir + Constants.FILE_SEP + "catupgrd"
        + this.formattedDate + "*.log";
    this.dispUserLog = jobDir + Constants.FILE_SEP + "autoupgrade_"
        + getJob().getLogExtension() + "_user.log";
    this.catctlAbortFile = upgDir + Constants.FILE_SEP + "catctl_abort.txt";
    this.beforeUpgradePfile = PFileLocation.getBeforePFileLocation(this.upgCfg);
    this.duringUpgradePfile = PFileLocation.getDuringPFileLocation(this.upgCfg);
    this.afterUpgradePfile = PFileLocation.getAfterPFileLocation(this.upgCfg);

    // For patching, the patterns point at datapatch apply or rollback logs; a restore also sends
    // the user log to restoration.log.
    if(this.isRu)
    {
     if(datapatchRu.isRuRestore())
     {
      this.dispUpgradeLog = upgDir + Constants.FILE_SEP + "rollback*"
               + this.formattedDate + "*.log";
      this.dispCatctlLog = upgDir + Constants.FILE_SEP
               + "datapatch_summary.log";
      this.dispUserLog = jobDir + Constants.FILE_SEP + "restoration.log";
     }

     else
     {
      this.dispUpgradeLog = upgDir + Constants.FILE_SEP + "apply*"
               + this.formattedDate + "*.log";
      this.dispCatctlLog = upgDir + Constants.FILE_SEP
               + "datapatch_summary.log";
     }
     
    }

    // In UPGRADE deploy mode both the during and after pfile paths become the same catctl.ora file
    // under the upgrade directory, named with the DURING_UPGRADE prefix.
    if (this.settings.getDepMode() == DeployMode.UPGRADE) 
    {
      this.duringUpgradePfile = this.upgCfg.path(
          UpgradeDirectory.DBUPGRADE_DIR.name()) + Constants.FILE_SEP
          + PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
      this.afterUpgradePfile  = this.upgCfg.path(
          UpgradeDirectory.DBUPGRADE_DIR.name()) + Constants.FILE_SEP
          + PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
    }

    // A leftover abort file is removed so it cannot cancel this run as soon as catctl starts.
    File file = new File(this.catctlAbortFile);

    if (file.exists())
      file.delete();

    dbUpgUtils.saveSummaryReport(upgDir, this.settings.isFollower(),
        getJob().getStage());
    // These assignments must come before upgradeStartUp or abortDbUpgrade use executeProcess or
    // database.
    this.executeProcess = datapatchRu.getExecuteProcess();
    this.database = datapatchRu.getDatabase();
    StringBuilder sb = new StringBuilder();

    // If is CDB then print the list of pdbs.
    if (this.upgCfg.isCdb()) 
    {
      // PDB names are joined with commas after the label; the whole line is left out for a
      // non-CDB.
      sb.append(lang.entxt("PDBS"));

      sb.append(
          String.join(",",
              this.upgCfg.getPdbNamesList(Stage.DBUPGRADE)));
      sb.append(Constants.NEW_LINE);      
    }

    String msg = Constants.NEW_LINE  +
        lang.entxt("DBNAME") + this.dbName + Constants.NEW_LINE +
        lang.entxt("SID") + this.sid + Constants.NEW_LINE +
        sb.toString() + lang.entxt("SRCHOME") + this.sourceHome + Constants.NEW_LINE
        + lang.entxt("TGTHOME") + this.targetHome + Constants.NEW_LINE +
        lang.entxt("LOGDIR") + this.logDir + Constants.NEW_LINE +
        lang.entxt("NODE") + this.upgradeNode + Constants.NEW_LINE +
        lang.entxt("LOGFILE") + this.dispUpgradeLog + Constants.NEW_LINE;
    logger.info(msg);
    logger.info(ENDMSG + lang.entxt("CONFIG"));
    logger.info(STOPMSG);
  }

}
