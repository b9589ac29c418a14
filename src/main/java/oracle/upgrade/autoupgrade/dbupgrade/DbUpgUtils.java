/*
 * Helpers for a database upgrade or release-update (RU) patching run, all driven by one
 * UpgradeConfig. They work out how many PDBs run in parallel and build the restart and
 * success/failure file paths under the configured temp and dbupgrade directories. They also count
 * the phases a run will take. For an upgrade, catctl.pl writes phase.log and the last phase number
 * is read from it. For RU patching, the query packages are loaded and DatapatchUtils generates its
 * files and reads the invocation log. The remaining helpers check for catctl.pm, keep the previous
 * summary report and decide whether the database must be opened first.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.COM103;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1411;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.schema.UpgradeUtilities;
import oracle.upgrade.commons.pojos.CatctlValidArgs;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public final class DbUpgUtils
{
  /**
   * RU phase count kept from an earlier getRuPhaseCountNoSync call on this instance. Zero means
   * not yet known, so a stored count above zero is returned at once without generating the
   * datapatch files again.
   */
  private long          applyCount = 0;
  private final Language lang      = Language.getInstance();
  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final UpgradeUtilities utilities;

  /**
   * Builds its own UpgradeUtilities on the given logger; the second constructor takes one from the
   * caller instead.
   */
  public DbUpgUtils(final UpgradeConfig upgCfg, final UpgLogger logger)
  {
    super();
    this.upgCfg    = upgCfg;
    this.logger    = logger;
    this.utilities = new UpgradeUtilities(logger);
  }

  public DbUpgUtils(final UpgradeConfig upgCfg, final UpgLogger logger,
                    final UpgradeUtilities utilities)
  {
    super();
    this.upgCfg    = upgCfg;
    this.logger    = logger;
    this.utilities = utilities;
  }

  /**
   * Scans the log from its last line backwards and stops at the first line containing "[phase ".
   * It keeps the text after the first space, trims it, cuts it at "]" and adds one. For example,
   * "[phase 107] done" gives "107] done", then "107", and returns 108. It returns 0 when the file
   * cannot be read, is empty or has no tag. A non-numeric phase value makes Long.parseLong throw
   * NumberFormatException.
   */
  private long getTotalNumberOfPhases(final UpgradeUtilities utilities,
                                      final String upglogFile)
  {
    /* Total phases: the last phase number found in the log file plus one. */

    String         value        = null;
    String[]       phaseNo;
    List<String>   logFileAry   = null;
    final String   PHASETAG1    = "[phase ";
    long           retPhaseNo   = 0;

    logger.info(lang.entxt("START"));

    try
    {
      logFileAry = utilities.autoReadFileToAry(upglogFile);
    }
    catch (final COM103 e)
    {
      // A read failure is marked with -1 and turned into a 0 result below.
      retPhaseNo = -1;
    }

    if (retPhaseNo == -1)
    {
      logger.info(lang.entxt("STOP"));
      return 0;
    }

    if (logFileAry != null && logFileAry.size() != 0)
    {
      final ListIterator<String> listIterator =
        logFileAry.listIterator(logFileAry.size());
      while (listIterator.hasPrevious())
      {
        value = listIterator.previous();
        if (!value.contains(PHASETAG1))
          continue;
        phaseNo = value.split(" ", 2);
        value   = phaseNo[1];
        value   = value.trim();
        phaseNo = value.split("]", 2);
        value   = phaseNo[0];
        retPhaseNo = Long.parseLong(value) + 1;
        break;
      }
      logger.info(lang.entxt("STOP"));
      return retPhaseNo;
    }

    return 0;
  }

  String getLogName(final String containerName, final String dbName)
  {
     return Utilities.getUpgradeLogName(containerName, dbName);
  }

  /**
   * For RU runs, the catctl option n, when given, replaces the default from
   * calculateParallelPdbUpgrades. For upgrades, n (default 0) is divided by N (default 2) only
   * when n >= N; otherwise the default stays. Non-numeric option values make Integer.parseInt
   * throw.
   */
  public int getNumOfPdbsToRun()
  {
    final int defaultNoOfPdbToRun =
      PDBUpgUtils.calculateParallelPdbUpgrades(upgCfg);
    int       catctlOptN          = 2;
    int       catctlOptn          = 0;

    int       numofPdbPdbsToRun   = defaultNoOfPdbToRun;
    final int targetVersion      = Utilities.getMajorVersion(upgCfg.getTargetVersion());

    if (upgCfg.isRunRu())
    {
      if (upgCfg.catctlOptionsMap().containsKey(CatctlValidArgs.n))
      {
        numofPdbPdbsToRun =
          Integer.parseInt(upgCfg.catctlOptionsMap().get(CatctlValidArgs.n));
      }
    }
    else
    {
      if (upgCfg.catctlOptionsMap().containsKey(CatctlValidArgs.N))
        catctlOptN =
          Integer.parseInt(upgCfg.catctlOptionsMap().get(CatctlValidArgs.N));

      if (upgCfg.catctlOptionsMap().containsKey(CatctlValidArgs.n))
        catctlOptn =
          Integer.parseInt(upgCfg.catctlOptionsMap().get(CatctlValidArgs.n));

      // Example: n=48 and N=2 give 24 PDBs. A replay to 21 or later then takes two thirds,
      // (24*2)/3 = 16. With n=64 the 32 is halved to 16.
      if (catctlOptn >= catctlOptN) numofPdbPdbsToRun = catctlOptn / catctlOptN;

      /* On replay upgrades to 21 or later, reduce the number of PDBs run
       * in parallel: halve it from 32 up, take two thirds from 16 up.
       */
      if (targetVersion >= 21 && numofPdbPdbsToRun > 2 && upgCfg.isReplay())
      {
        if (numofPdbPdbsToRun >= 32)
        {
          numofPdbPdbsToRun = numofPdbPdbsToRun / 2;
        }
        else
        {
          if (numofPdbPdbsToRun >= 16)
          {
            numofPdbPdbsToRun = (numofPdbPdbsToRun * 2) / 3;
          }
        }
      }
    }

    logger.info(lang.entxt("PDBS_TO_RUN",
                           Integer.valueOf(defaultNoOfPdbToRun),
                           Integer.valueOf(numofPdbPdbsToRun)));

    return numofPdbPdbsToRun;
  }

  /**
   * Builds a restart file path in TEMP_DIR. Every non-word character, including the joining
   * hyphen, becomes "_" and the result is lowercased. For example, dbName "DB.1" with a null
   * container gives "db_1.restart".
   */
  public String getResumeName(final String containerName, final String dbName)
  {
    final String lowercase =
      containerName != null ? dbName + "-" + getLogName(containerName, dbName) :
      dbName;

    final String restartLog = lowercase.replaceAll("\\W", "_").toLowerCase();

    return upgCfg.path(UpgradeDirectory.TEMP_DIR.name()) + Constants.FILE_SEP +
      restartLog + ".restart";
  }

  /**
   * Same name rule as getResumeName, but the prefix is put in front after cleaning, so it keeps
   * its own characters. The path lies under DBUPGRADE_DIR and has no extension; callers add one,
   * as runCommandsBeforePatching adds ".success".
   */
  public String getSuccessFailureName(final String containerName, final String dbName,
                                      final String prefix)
  {
    final String lowercase =
      containerName != null ? dbName + "-" + getLogName(containerName, dbName) :
        dbName;

    final String baseFileName = prefix +
      lowercase.replaceAll("\\W", "_").toLowerCase();

    return upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name()) +
           Constants.FILE_SEP + baseFileName;
  }


  /**
   * Returns the date alone only when an identifier is asked for, the container is CDB$ROOT (any
   * case) and the target version is 19 or later. Otherwise the log name is appended to the date.
   */
  String getCatctlLogFile(final String containerName, final String dbName,
                          final boolean getIdentifier, final String formattedDate)
  {
    if (getIdentifier &&
        (containerName != null && containerName.equalsIgnoreCase("CDB$ROOT")) &&
        oracle.upgrade.commons.helpers.UpgradeUtilities.cmpVersions(upgCfg.getTargetVersion(), Version.V19) >= 0)
    {
      return formattedDate;
    }
    else
    {
      return formattedDate + getLogName(containerName, dbName);
    }
  }

  /**
   * The lock is on the shared UpgradeConfig, so calls from threads holding the same config count
   * phases one at a time. The RU branch also updates applyCount and runs SQL.
   */
  public long getPhaseCount(final UpgradeUtilities utilities,
                             final CheckForErrors checkForErrors,
                             final ExecuteProcess executeProcess,
                             final ExecuteSql executeSql,
                             final DatapatchRu      datapatchRu,
                             final String containerName)
  {
    synchronized (upgCfg)
    {
      if (upgCfg.isRunRu())
        return getRuPhaseCountNoSync(checkForErrors, executeProcess, executeSql,
                                     datapatchRu, containerName);
      else
        return getUpgPhaseCountNoSync(utilities, checkForErrors, executeProcess,
                                      containerName);
    }
  }

  public String getUpgradeDriverFileName()
  {
    return (upgCfg.isRunRu()) ? "datapatch" : "catupgrd";
  }


  /**
   * Returns the number of phases catupgrd will run. It falls back to 100 when catctl.pl fails,
   * phase.log shows errors or no phase number is found.
   */
  private long getUpgPhaseCountNoSync(final UpgradeUtilities utilities,
                                      final CheckForErrors checkForErrors,
                                      final ExecuteProcess executeProcess,
                                      final String containerName)
  {
    final String targetHome     = upgCfg.getTargetHome();
    final String targetAdmin    = targetHome + Constants.FILE_SEP + "rdbms" +
                                  Constants.FILE_SEP + "admin";
    final String upgradeSql     = "catupgrd";
    final String upgradeDir     = upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name());
    final String phaseLog       = upgradeDir + Constants.FILE_SEP +
                                  "phase.log";
    final String oracleperl     = targetHome + Constants.FILE_SEP + "perl" +
                                  Constants.FILE_SEP + "bin" + Constants.FILE_SEP +
                                  "perl";
    final String catctlPL       = targetAdmin + Constants.FILE_SEP + "catctl.pl";
    long retCount               = 0;
    int  retStat                = 0;
    final File file             = new File(phaseLog);

    logger.info(lang.entxt("START"));

    // catctl.pl is run only when phase.log is absent, so a phase.log already in the dbupgrade
    // directory is reused as it is.
    if (!file.exists())
    {
      // Command is: target perl, catctl.pl, -d with the target rdbms/admin directory, -y and
      // catupgrd; phase.log's path goes to doCmds with it.
      final List<String> runCommand = new ArrayList<>();
      runCommand.add(oracleperl);
      runCommand.add(catctlPL);
      runCommand.add("-d");
      runCommand.add(targetAdmin);
      runCommand.add("-y");
      runCommand.add(upgradeSql);
      final ExecuteProcess.ProcessResult pResult = executeProcess.doCmds(runCommand, null, phaseLog);
      retStat = (pResult.wasSuccessful()) ? 0 : 1;
    }

    // An error found in phase.log counts as a failure even when the process reported success or
    // was not run.
    if ((checkForErrors.checkFile(containerName,phaseLog)).getStatus() == 1)
    {
      retStat = 1;
    }

    if (retStat != 0)
    {
      retCount = 100;
    }
    else
    {
      retCount = getTotalNumberOfPhases(utilities, phaseLog);
      if (retCount == 0) retCount = 100;
    }

    logger.infoBoth("PHASE_COUNT_NUMBER", Long.toString(retCount));

    logger.info(lang.entxt("STOP"));
    return retCount;
  }

  /*
   * Loads the query patch packages before datapatch runs. On a distributed
   * upgrade the CDB root also gets an AUTOUPGRADE_PATCHING row in
   * registry$upg_summary.
   */
  private void runCommandsBeforePatching(final String containerName, final ExecuteSql executeSql,
                                         final DatapatchRu datapatchRu)
  {
    logger.info(lang.entxt("START"));

    /* Skip when a previous run already succeeded */
    final String fileName = getSuccessFailureName(containerName, upgCfg.getDbName(),
                                                  datapatchRu.getPrefix());
    // This name must match the success file written for the same container, database and datapatch
    // prefix, or the packages are loaded again.
    final String successFileName = fileName + ".success";

    final File successFile = new File(successFileName);
    if (successFile.exists())
    {
      logger.info(lang.entxt("STOP"));
      return;
    }

    // sqlsessstart.sql runs first and sqlsessend.sql last. Any registry statements added below run
    // after sqlsessend.
    final List<String> loadCommands = new ArrayList<>();
    loadCommands.add("@?/rdbms/admin/sqlsessstart.sql");
    loadCommands.add("@?/rdbms/admin/catnoqpi.sql");
    loadCommands.add("@?/rdbms/admin/dbmsqopi.sql");
    loadCommands.add("@?/rdbms/admin/catqitab.sql");
    loadCommands.add("@?/rdbms/admin/prvtqopi.plb");
    loadCommands.add("@?/rdbms/admin/sqlsessend.sql");

    try
    {
      String retBuf;
      if (upgCfg.isCdb())
      {
        if (oracle.upgrade.commons.helpers.UpgradeUtilities.isDistributedUpgrade(upgCfg) &&
            (containerName != null && containerName.equalsIgnoreCase("CDB$ROOT")))
        {
          // Deleting the con_id -50 row before the insert keeps a single AUTOUPGRADE row when this
          // runs more than once.
          loadCommands.add("delete from registry$upg_summary where con_id=-50;");
          loadCommands.add("insert into registry$upg_summary (con_id, con_name, cid, progress, errcnt, starttime, endtime, reportname) VALUES (-50, 'AUTOUPGRADE', 'AU', 'AUTOUPGRADE_PATCHING', 0, SYSDATE, SYSDATE, 'AUTOUPGRADE_PATCHING');");
          loadCommands.add("commit;");
        }
        retBuf = executeSql.doSqlCmds(loadCommands, containerName, null, Boolean.valueOf(true));
      }
      else
      {
        // A non-CDB database runs the scripts with no container name.
        retBuf = executeSql.doSqlCmds(loadCommands, null, null, Boolean.valueOf(true));
      }
      logger.debug(lang.entxt("SQLPLUS_BUF") + retBuf);
      logger.info(lang.entxt("STOP"));
    }
    catch (final SQLException se)
    {
      // The SQL error is only logged, so the caller goes on to count and apply patches.
      logger.error(lang.entxt("SQLPLUS_BUF") + se.getMessage(), se,
                           lang.txt("SQLPLUS_BUF") + se.getLocalizedMessage());
    }
  }

  /**
   * Loads the query packages on every call, even when a cached count is returned. Otherwise it
   * writes the catctl pfile and inventory XML, then the prerequisite files. A nonzero status from
   * the prerequisites gives 100; else the count comes from the invocation log. Either result is
   * stored in applyCount.
   */
  private long getRuPhaseCountNoSync(final CheckForErrors checkForErrors,
                                     final ExecuteProcess executeProcess,
                                     final ExecuteSql executeSql,
                                     final DatapatchRu  datapatchRu,
                                     final String containerName)
  {
    final DatapatchUtils datapatchUtils = new DatapatchUtils(containerName, upgCfg,
                                                             logger, executeProcess,
                                                             executeSql, checkForErrors,
                                                             this, datapatchRu);

    final String dbName    = upgCfg.getDbName();
    // Database name shown in log messages; it has the container appended when there is one.
    final String dbNameDsp = containerName != null ? dbName + "-" + containerName : dbName;
    long retCount          = applyCount;
    int retStat            = 0;

    logger.info(lang.entxt("START"));

    runCommandsBeforePatching(containerName, executeSql, datapatchRu);

    // A count already stored by an earlier call skips file generation entirely.
    if (retCount > 0)
    {
      logger.info(lang.entxt("PATCH_APPLY_COUNT", dbNameDsp, Long.toString(retCount)));
      return retCount;
    }

    datapatchUtils.generateCatctlPfile();
    datapatchUtils.generateInventoryXml();

    retStat = datapatchUtils.generatePreReqFiles();

    if (retStat != 0)
    {
      logger.info(lang.entxt("PATCH_APPLY_COUNT_FAILED", upgCfg.getDbName(),
                             Long.valueOf(100), "0"));

      retCount   = 100;
      // The fallback is stored too, so later calls return 100 without retrying the prerequisites.
      applyCount = retCount;

      return retCount;
    }


    retCount   = datapatchUtils.readInvocationLog(100);
    applyCount = retCount;

    logger.info(lang.entxt("STOP"));
    return retCount;
  }

  /* Checks that catctl.pm exists in the target home; skipped for runRU. */
  public int checkCatctlVersion(final boolean isLogged) throws AutoUpgException
  {
    final String targetHome  = upgCfg.getTargetHome();
    final String targetAdmin = targetHome + Constants.FILE_SEP + "rdbms" +
                               Constants.FILE_SEP + "admin";
    final String catctlpm    = targetAdmin + Constants.FILE_SEP + "catctl.pm";

    if (upgCfg.isRunRu()) return 0;

    final File file = new File(catctlpm);

    if (!file.exists())
    {
      // The message names the rdbms/admin directory of the target home where catctl.pm was
      // expected.
      throw new UPG1411(lang.txt("INVALID_CATCTL", targetAdmin +
                                 Constants.FILE_SEP));
    }

    return 0;
  }

  /**
   * Copies upg_summary.log to upg_summary_prev.log so the current report is kept before a new run
   * writes it. The leader in the PDBSUPG stage skips the copy; followers and other stages copy
   * when the report exists. A failed copy is only logged.
   */
  public void saveSummaryReport(final String upgDir, final boolean isFollower,
                                 final Stage stage)
  {
    logger.info(lang.entxt("START"));
    final String catctlSumRpt     = upgDir + Constants.FILE_SEP +
                                    "upg_summary.log";
    final String catctlPrevSumRpt = upgDir + Constants.FILE_SEP +
                                    "upg_summary_prev.log";
    final boolean isPDBSUPG   = stage == Stage.PDBSUPG;
    final boolean isLeader    = isFollower == false;
    final boolean skipCopyPfx = isPDBSUPG && isLeader;
    final File file2 = new File(catctlSumRpt);

    if (!skipCopyPfx && file2.exists())
    {
      try
      {
        utilities.autoCopyFile(catctlSumRpt, catctlPrevSumRpt);
      }
      catch (final AutoUpgException e)
      {
        logger.info(lang.entxt("COPY_FILE_FAILED_M1", catctlSumRpt, catctlPrevSumRpt,
                               e.getMessage()));
      }
    }

    logger.info(lang.entxt("STOP"));
  }

  /**
   * Returns true in two cases. The first is a database that is not open, outside the PDBSUPG
   * stage, whose work option is neither unplugRelocate nor plugin-before-upgrade. The second is a
   * database open but not in upgrade mode during an in-place run outside PDBSUPG that needs
   * upgrade mode: a non-RU upgrade, or RU patching in upgrade mode. Example: an in-place non-RU
   * upgrade with the database open normally returns true.
   */
  public boolean isDBOpenRequired(final Database database, final Stage stage,
                                  final DeployMode deployMode)
  {
    final boolean notInUpgradeMode                = !database.isDBOpenedUpgrade(false);
    final boolean isOpen                          = database.isDBOpened(false);
    final boolean notOpen               = !isOpen;
    final boolean notPluginBeforeUpg    = !upgCfg.getWorkOption().pluginBeforeUpgrade();
    final boolean notUnplugRelocate     = upgCfg.getWorkOption() != WorkOption.unplugRelocate;
    final boolean notPdbUpg             = stage != Stage.PDBSUPG;
    final boolean notPlugin             = notPdbUpg && notUnplugRelocate && notPluginBeforeUpg;
    final boolean isOpenDB              = notPlugin && notOpen;

    final boolean isPatchingInUpgradeMode = upgCfg.isPatchingInUpgradeMode();

    final boolean isInplaceUpgrade        = upgCfg.getWorkOption().isInPlaceUpgrade();
    final boolean notRunRu                = !upgCfg.isRunRu();
    // The in-place and non-PDBSUPG conditions apply to both upgrades and RU patching; only the RU
    // case also needs patching in upgrade mode.
    final boolean isUpgradeModeNeeded     = (isPatchingInUpgradeMode || notRunRu) && isInplaceUpgrade && notPdbUpg;
    final boolean isDBRequireUpgradeMode  = isOpen && notInUpgradeMode && isUpgradeModeNeeded;
    boolean       retOpenDB;

    logger.info(lang.entxt("START"));
    // Each intermediate flag is logged in a fixed order, so the log shows which condition decided
    // the result.
    logger.info(lang.entxt("LOG_FIVE_VALUES", Boolean.valueOf(notInUpgradeMode),
                           Boolean.valueOf(isOpen),
                           Boolean.valueOf(notOpen),
                           Boolean.valueOf(notPluginBeforeUpg),
                           Boolean.valueOf(notUnplugRelocate)));

    logger.info(lang.entxt("LOG_FIVE_VALUES", Boolean.valueOf(notPdbUpg),
                           Boolean.valueOf(notPlugin),
                           Boolean.valueOf(isOpenDB),
                           Boolean.valueOf(isPatchingInUpgradeMode),
                           Boolean.valueOf(notRunRu)));

    logger.info(lang.entxt("LOG_THREE_VALUES", Boolean.valueOf(isInplaceUpgrade),
                           Boolean.valueOf(isUpgradeModeNeeded),
                           Boolean.valueOf(isDBRequireUpgradeMode)));

    retOpenDB = (isOpenDB || isDBRequireUpgradeMode) ? true : false;
    logger.info(lang.entxt("LOG_ONE_VALUE", Boolean.valueOf(retOpenDB)));

    logger.info(lang.entxt("STOP"));

    return retOpenDB;
  }
}
