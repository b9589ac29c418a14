package oracle.commonx.utils.schema;

import static oracle.commons.boot.BootSettingConstants.INVOBJ_TAB;
import static oracle.commons.context.Constants.FILE_SEP;
import static oracle.commons.context.Constants.NEW_LINE;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import oracle.commons.boot.StageMapper;
import oracle.commons.config.Settings;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.EnumMapper;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.COM109;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.DB100;
import oracle.commons.utils.errors.DB101;
import oracle.commons.utils.errors.SQL100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.pojos.DatabaseRole;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.processes.Stoppable;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.commonx.utils.errors.CheckForErrorsStatus;
import oracle.upgrade.autoupgrade.utils.pojos.DBLink;
import oracle.upgrade.commons.helpers.AppUtils;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.PdbOpenMode;

/**
 * Common database operations executed through an ExecuteSql instance.
 * 
 * @param <CONFIG> CommonConfig based object
 */
public class CommonDatabase<CONFIG extends CommonConfig> implements Stoppable {
  /**
   * Localization instance
   */
  protected final Language lang = Language.getInstance();

  /**
   * ExecuteSql instance
   */
  protected final ExecuteSql executeSql;
  /**
   * Check For errors instance
   */
  protected final CheckForErrors checkForErrors;

  /**
   * Instance for logger
   */
  protected final UpgLogger logger;
  /**
   * Oracle home of the executing database
   */
  protected final String oracleHome;
  /**
   * Database name
   */
  protected final String dbName;

  /**
   * config instance.
   */
  protected final CONFIG config;

  /**
   * Default constructor
   *
   * @param executeSql to use to execute the commands
   * @param logger     to use for logging
   * @param config     specify the appropriate config
   */
  protected CommonDatabase(ExecuteSql executeSql, UpgLogger logger, CONFIG config) {
    this.executeSql = executeSql;
    this.logger = logger;
    this.oracleHome = executeSql.getEnv().getSelectDB() == ExecutionEnv.SelectDB.SOURCE ?
        config.getSourceHome() : config.getTargetHome();
    this.config = config;
    this.dbName = config.getSid().toLowerCase();
    this.checkForErrors = createCheckForErrors();
  }

  /**
   * Factory method to instantiate an instance of smart exec based common database
   * based on the context of the stage
   *
   * @param config to assume from where the home dir is set
   * @param stage  to pick the right oracle home
   * @param <STAGE> a derivation of Enum
   * @param <CONFIG>config
   * @param logger to use for logging
   * @return CommonDatabase that can be used for this type of task
   */
  public static <STAGE extends Enum<STAGE>, CONFIG extends CommonConfig> CommonDatabase<CONFIG>
  useSmartDB(CONFIG config, STAGE stage, UpgLogger logger) {
    return new CommonDatabase<>(ExecuteSql.smartExec(logger, config, stage), logger, config);
  }

  /**
   * Factory method to instantiate an instance of common database and use the context from source database
   *
   * @param config to assume with from source home
   * @param <CONFIG>config
   * @param logger to use for logging
   * @return CommonDatabase that can be used for this type of task
   */
  public static <CONFIG extends CommonConfig> CommonDatabase<CONFIG> useSource(CONFIG config, UpgLogger logger) {
    return new CommonDatabase<>(ExecuteSql.execFromSource(logger, config), logger, config);
  }

  /**
   * Factory method to instantiate an instance of common database and use the context from target database
   *
   * @param config to assume with from target home
   * @param <CONFIG>config
   * @param logger to use for logging
   * @return CommonDatabase that can be used for this type of task
   */
  public static <CONFIG extends CommonConfig> CommonDatabase<CONFIG> useTarget(CONFIG config, UpgLogger logger) {
    return new CommonDatabase<>(ExecuteSql.execFromTarget(logger, config), logger, config);
  }

  /**
   * Factory method to instantiate an instance of common database and use the context from target CDB
   *
   * @param config to assume with from target home
   * @param <CONFIG>config
   * @param logger to use for logging
   * @return CommonDatabase that can be used for this type of task
   */
  public static <CONFIG extends CommonConfig> CommonDatabase<CONFIG> useTargetCDB(CONFIG config, UpgLogger logger) {
    return new CommonDatabase<>(ExecuteSql.execFromTargetCDB(logger, config), logger, config);
  }

  /**
   * Factory method to instantiate an instance of  common database and use pre-configured executeSql.
   *
   * @param sql    to use for execution
   * @param logger to use for logging
   * @return CommonDatabase that can be used for this type of task
   */
  public static CommonDatabase<?> useCustomDB(ExecuteSql sql, UpgLogger logger) {
    CommonConfig config = sql.getConfig();
    return new CommonDatabase<>(sql, logger, config);
  }

  /**
   * Do startup mount and return status.
   *
   *
   * @param pFile The pfile the startup mount should use. If this is null the mount will not specify a pfile.
   * @return An error code. 0 means success.
   *
   */
  public int dbStartupMount(Path pFile) {
    logger.info(lang.entxt("START"));

    String startUpCmd;
    if(pFile == null) {
      startUpCmd = "startup mount;";
    } else {
      // Make sure the pfile we are supposed to use actually exists.
      if (!Files.exists(pFile)) {
        // The requested pfile does not exist. We will error out.  ORA-01078 means 'failure in processing system parameters'
        checkForErrors.checkBuf("ORA-01078:" + pFile);
        logger.errorBoth("PFILE", pFile);
        return 1;
      }
      startUpCmd = String.format("startup mount pfile='%s';", pFile);
    }

    List<String> sqlCommands = Collections.singletonList(startUpCmd);
    logger.info(lang.entxt("STARTING_DB_MOUNT", startUpCmd));
    String sqlRetBuffer;
    try {
      sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, null, null, true);
    } catch (SQLException se) {
      logger.errorBoth(se, "DBOPEN_FAILED", dbName, se.getMessage());
      return 1;
    }

    logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);

    // Lets check to see if there were any errors.
    CheckForErrorsStatus retStat = checkForErrors.checkBuf(sqlRetBuffer);

    logger.info(lang.entxt("FINISHED_DB_MOUNT", startUpCmd));
    if (retStat.getStatus() != 0) {
      // Something bad happened
      logger.errorBoth("DBOPEN_FAILED", dbName, sqlRetBuffer);
      return retStat.getStatus();
    }

    logger.info(lang.entxt("STOP"));
    return 0;
  }

  /**
   * Query the database for the current status
   * <p>
   * If this is a CDB will query status of CDB$ROOT
   *
   * @return DBStatus
   */
  public Optional<DBStatus> queryDbStatus() {
    return config.isCdb() ? queryDbStatus("CDB$ROOT") : queryDbStatus(config.getSid());
  }

  /**
   * Query the given container for the current status
   *
   * @param conName name of the container. if null then matches current container
   * @return DBStatus
   */
  public Optional<DBStatus> queryDbStatus(String conName) {
    return queryDbStatus(conName, null);
  }

  /**
   * Query the given container for the current status
   *
   * @param conName name of the container. if null then matches current container
   * @param dbLink DB Link (optional)
   * @return DBStatus
   */
  public Optional<DBStatus> queryDbStatus(String conName, DBLink dbLink) {
    logger.info(lang.entxt("START"));
    String sqlLink = dbLink != null ? dbLink.getSqlLink() : "";
    final String query = String.format("SELECT STATUS FROM V$INSTANCE%s;", sqlLink);
    String queryStatus = executeSql.simpleQueryNoError(conName, query, false);
    DBStatus dbStatus = DBStatus.getStatus(queryStatus);
    logger.info(lang.entxt("CONTAINER_NAME") + "[" + conName + "][" + (dbStatus != null ? dbStatus.name() : "null") + "]");
    logger.info(lang.entxt("STOP"));
    return Optional.ofNullable(dbStatus);
  }

  /**
   * Query the database for the current open mode
   * <p>
   * If this is a CDB will query open mode of CDB$ROOT
   *
   * @return DBOpenMode
   */
  public Optional<DBOpenMode> queryDbOpenMode() {
    return config.isCdb() ? queryDbOpenMode("CDB$ROOT") : queryDbOpenMode(config.getSid());
  }

  /**
   * Query the given container for the current open_mode
   *
   * @param conName name of the container. if null then matches current container
   * @return DBOpenMode
   */
  public Optional<DBOpenMode> queryDbOpenMode(String conName) {
    return queryDbOpenMode(conName, null);
  }

  /**
   * Query the given container for the current open_mode
   *
   * @param conName name of the container. if null then matches current container
   * @param dbLink  Database link (optional)
   * @return DBOpenMode
   */
  public Optional<DBOpenMode> queryDbOpenMode(String conName, DBLink dbLink) {
    logger.info(lang.entxt("START"));
    String sqlLink = dbLink != null ? dbLink.getSqlLink() : "";
    final String query = String.format("SELECT OPEN_MODE FROM V$DATABASE%s;", sqlLink);
    String queryOpenMode = executeSql.simpleQueryNoError(conName, query);
    DBOpenMode openMode = DBOpenMode.getOpenMode(queryOpenMode);
    logger.info(lang.entxt("CONTAINER_NAME") + "[" + conName + "][" + (openMode != null ? openMode.name() : "null") + "]");
    logger.info(lang.entxt("STOP"));
    return Optional.ofNullable(openMode);
  }

  /**
   * Query the database for the current open mode of a container
   *
   * @param conName name of the container. must not be null
   * @return DBOpenMode
   */
  public Optional<DBOpenMode> queryPdbOpenMode(String conName) {
    logger.info(lang.entxt("START"));
    final String query = String.format("SELECT OPEN_MODE FROM V$CONTAINERS WHERE NAME='%s';", conName);
    String queryOpenMode = executeSql.simpleQueryNoError(conName, query);
    DBOpenMode openMode = (queryOpenMode != null) ? DBOpenMode.getOpenMode(queryOpenMode) : null;
    logger.info(lang.entxt("CONTAINER_NAME") + "[" + conName + "][" + (openMode != null ? openMode.name() : "null") + "]");
    logger.info(lang.entxt("STOP"));
    return Optional.ofNullable(openMode);
  }

  /**
   * Helper function to open a PDB into upgrade mode.
   *
   * @param containerName Name of the PDB
   * @return int with error code. 0 means success
   */
  public int dbOpenPdbForUpgrade(String containerName) {
    return dbOpenPdb(containerName, true);
  }

  /**
   * Complex PDB Open function.
   * <p>
   * do sessstart, closePDB, openPDB, sessend
   *
   * @param containerName Name of the PDB to be opened
   * @param isUpgradeMode Should the pdb be opened to restricted or upgrade mode
   * @return int with error code. 0 means success
   */
  protected int dbOpenPdb(String containerName, boolean isUpgradeMode) {
    final String targetHome = oracleHome + FILE_SEP + "rdbms" + FILE_SEP + "admin";
    final String sqlStartSess = "@@" + targetHome + FILE_SEP + "sqlsessstart.sql";
    final String stopPdb = "begin execute immediate 'alter pluggable database " +
        "\"" + containerName + "\" close immediate instances=all" + "'" + ";" +
        "exception when others then if sqlcode = -65020 then null;else raise; end if; end;\n/\n";
    final String sqlEndSess = "@@" + targetHome + FILE_SEP + "sqlsessend .sql";

    logger.info(lang.entxt("START"));

    String startPdb =
        String.format("alter pluggable database \"%s\" %s %s;", containerName, isUpgradeMode ? " open upgrade" :
            " open read write restricted", "");
    List<String> sqlCommands = Arrays.asList(sqlStartSess, stopPdb, startPdb, sqlEndSess);
    logger.info(lang.entxt("BEGIN") + lang.entxt("DBOPEN_UPGRADE_PDBS", containerName, startPdb));
    String sqlRetBuffer;
    try {
      sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, null, null, true, false);
    } catch (SQLException se) {
      logger.errorBoth(se, "DBOPEN_FAILED", containerName, se.getMessage());
      return 1;
    }

    logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);

    // Lets check for errors
    CheckForErrorsStatus retStat = checkForErrors.checkBuf(containerName, sqlRetBuffer);

    logger.info(lang.entxt("END") + lang.entxt("DBOPEN_UPGRADE_PDBS", containerName, startPdb));
    if (retStat.getStatus() != 0) {
      // Something bad happened
      logger.errorBoth("DBOPEN_FAILED", containerName, sqlRetBuffer);
      return retStat.getStatus();
    }
    logger.info(lang.entxt("STOP"));
    return retStat.getStatus();
  }

  /**
   * Restart the database into the given status and open mode
   *
   * @param status   The status of the database
   * @param openMode The open mode used when the status is OPEN
   * @throws SQLException when the shutdown or the startup commands fail
   */
  public void openDB(DBStatus status, DBOpenMode openMode) throws SQLException {
    logger.info(lang.entxt("START"));
    StringBuilder sb = new StringBuilder();
    sb.append("SHUTDOWN IMMEDIATE").append(NEW_LINE);
    if (status == DBStatus.OPEN_MIGRATE) {
      sb.append("STARTUP UPGRADE").append(NEW_LINE);
    } else if (status == DBStatus.MOUNTED) {
      sb.append("STARTUP MOUNT").append(NEW_LINE);
    } else if (status == DBStatus.OPEN) {
      sb.append("STARTUP MOUNT").append(NEW_LINE);
      switch (openMode) {
        case MOUNTED:
          // We handled it above
          sb.append(" ").append(NEW_LINE);
          break;
        case READ_WRITE:
          sb.append("ALTER DATABASE OPEN READ WRITE;").append(NEW_LINE);
          break;
        case READ_ONLY:
          sb.append("ALTER DATABASE OPEN READ ONLY;").append(NEW_LINE);
          break;
        default:
          break;
      }
    }
    try {
      logger.info(lang.entxt("DB_1", status.name()));
      String conn = config.isCdb() ? "CDB$ROOT" : config.getSid();
      executeSql.quickSQL(conn, sb.toString());
    } catch (SQLException e) {
      logger.info(e.getMessage());
      throw e;
    }
    logger.info(lang.entxt("STOP"));
  }

  /**
   * Open a pluggable database
   * If the current pdb status is not closed the pdb will be closed and
   * going to the correct status.
   *
   * @param openMode how to open the container
   * @param conName  container name to open
   * @throws SQLException when a sql command could not be executed and return string of interest
   */
  public void dbOpenPDB(DBOpenMode openMode, String conName) throws SQLException {
    dbOpenPDB(openMode, DBLoginStatus.ALLOWED, conName);
  }

  /**
   * Open a pluggable database
   * If the current pdb status is not closed the pdb will be closed and
   * going to the correct status.
   *
   * @param openMode    how to open the container
   * @param loginStatus are we restricted login
   * @param conName     container name to open
   * @throws SQLException when a sql command could not be executed and return string of interest
   */
  public void dbOpenPDB(DBOpenMode openMode, DBLoginStatus loginStatus, String conName) throws SQLException {
    logger.info(lang.entxt("START"));
    String restricted = loginStatus == DBLoginStatus.RESTRICTED ? " restricted" : "";
    final String closeDML = String.join(NEW_LINE,
        "alter session set \"_oracle_script\" = true;",
        "alter pluggable database \"" + conName + "\" close immediate instances=all;");

    final String openDML = String.join(NEW_LINE,
        "alter session set \"_oracle_script\" = true;",
        "alter pluggable database \"" + conName + "\" open " + openMode.getColumnVal().toLowerCase() + restricted + " instances=all;");

    try {
      DBStatus status = queryDbStatus(conName).orElse(DBStatus.CLOSED);
      if (status != DBStatus.CLOSED && status != DBStatus.MOUNTED) {
        executeSql.quickSQL("CDB$ROOT", closeDML);
      }
    } catch (SQLException e) {
      // We ignore the PDB not open error
      if (e.getErrorCode() != 65020) {
        logger.info(e.getMessage(), e);
        throw e;
      }
    }
    DBOpenMode currentOpenMode = queryDbOpenMode(conName).orElse(DBOpenMode.CLOSED);
    if (currentOpenMode != openMode) {
      executeSql.quickSQL("CDB$ROOT", openDML);
    }
    logger.info(lang.entxt("STOP"));
  }

  /**
   * Called to cancel all outstanding activities
   */
  @Override
  public void stopNow() {
    executeSql.stopAllSql();
  }

  /**
   * Get the ORACLE_HOME  and ORACLE_SID as the default to string method
   *
   * @return See above
   */
  @Override
  public String toString() {
    return "ORACLE_HOME [" + oracleHome + "] ORACLE_SID [" + config.getSid() + "]";
  }

  private CheckForErrors createCheckForErrors() {
    logger.debug("Creating instance of CheckForErrors");
    CheckForErrors checkForErrors = new CheckForErrors(this.oracleHome, this.config.getSid(), logger,
        this.config.getIgnoreErrorsAry());
    logger.debug("Database instance creation in progress");
    return checkForErrors;
  }

  /**
   * Shutdown Database
   *
   * @throws CommonException shutdown failed when issued
   */
  public void shutDownDatabase() throws CommonException {
    shutDownDatabase(null);
  }

  /**
   * Shutdown Database
   *
   * @param conName what is the container to shutdown.
   * @throws CommonException shutdown failed when issued
   */
  public void shutDownDatabase(final String conName) throws CommonException {
    logger.info(lang.entxt("START"));
    logger.info(lang.entxt("SHUTDOWN_M1", conName, config.isCdb()));
    String shutDb;
    List<String> shutdownCmds = new ArrayList<>();
    if (conName == null || conName.equalsIgnoreCase(config.getSid())) {
      shutdownCmds.add("shutdown immediate");
    } else if (!config.isCdb() || config.isContainerRoot(conName)) {
      shutdownCmds.add("shutdown immediate");
    } else if (config.getSourceCluster().isClusterwareResource()) {
      shutdownCmds.add("alter session set parallel_force_local=false;");
      shutdownCmds.add("alter pluggable database \"" + conName
          + "\" close immediate instances=all;");
    } else {
      shutdownCmds.add("alter pluggable database \"" + conName
          + "\" close immediate;");
    }

    try {
      shutDb = executeSql.doSqlCmds(shutdownCmds, conName, null, true, true);
    } catch (SQLException se) {
      String msgeng = lang.entxt("SHUTDOWN_DB_FAILED", config.getDbName(), se.getMessage());
      String msgloc = lang.txt("SHUTDOWN_DB_FAILED", config.getDbName(), se.getLocalizedMessage());
      logger.error(msgeng, msgloc);
      throw new DB100(se, config.getDbName(), se.getMessage());
    }
    logger.info(lang.entxt("SQLPLUS_BUF") + shutDb);
    DBStatus dbStatus = (conName != null ? queryDbStatus(conName) : queryDbStatus())
        .orElseThrow(() -> new DB101(config.getDbName()));

    if (dbStatus != DBStatus.CLOSED && dbStatus != DBStatus.MOUNTED) {
      // shutdown failed
      String msgeng = lang.entxt("SHUTDOWN_DB_FAILED", config.getDbName(), shutDb);
      String msgloc = lang.txt("SHUTDOWN_DB_FAILED", config.getDbName(), shutDb);
      logger.error(msgeng, msgloc);
      throw new DB100(config.getDbName(), shutDb);
    }
    logger.info(lang.entxt("STOP"));
  }

  /**
   * Open database with reset logs option.
   *
   * @throws SQLException Any SQL Error
   */
  public void openDatabaseResetLogs() throws SQLException {
    final String openDBSql = "alter database open resetlogs;";
    executeSql.quickSQL(null, openDBSql);
  }

  /**
   * Get the handle for the execute sql that this wrapper is using.
   *
   * @return ExecuteSql
   */
  public ExecuteSql getExecuteSql() {
    return executeSql;
  }

  /**
   * Check if local UNDO is enabled at a database level
   *
   * @param conName container name. If the container name is null it will run in current container
   * @param dbLink  If using db link (optional)
   * @return true if enabled at the database level (local_undo_mode is true)
   * @throws SQLException Any SQL Error
   */
  public boolean isLocalUndoEnabled(String conName, DBLink dbLink) throws SQLException {
    if (this.executeSql.getEnv().getSelectDB() == ExecutionEnv.SelectDB.SOURCE
        && Utilities.cmpVersions(this.config.getSourceVersion(), Version.V12201) < 0) {
      return false;
    }

    // If we have an inplace upgrade it is not a problem
    if (!this.config.isCdb() && this.config.getCommonWorkOption().isInPlaceUpgrade()) {
      return false;
    }

    String sqlLink = dbLink != null ? dbLink.getSqlLink() : "";

    final String query =
        String.format("select property_value from sys.database_properties%s where PROPERTY_NAME='LOCAL_UNDO_ENABLED';", sqlLink);
    String localUndoEnabled = executeSql.simpleQuery(conName, query);
    logger.info(lang.entxt("LOG_ONE_VALUE", localUndoEnabled));
    return localUndoEnabled != null && localUndoEnabled.equalsIgnoreCase("TRUE");
  }

  /**
   * Check if local UNDO is enabled at a database level
   *
   * @param conName container name. If the container name is null it will run in current container
   * @return true if enabled at the database level (local_undo_mode is true)
   * @throws SQLException Any SQL Error
   */
  public boolean isLocalUndoEnabled(String conName) throws SQLException {
    return  isLocalUndoEnabled(conName, null);
  }

  /**
   * Get a map from PDB name to PDB open mode
   *
   * @return map from above
   * @throws SQLException Any Sql Error
   */
  public Map<String, PdbOpenMode> getPdbStatusFromCDB() throws SQLException {
    final String query = "select name || '#' || open_mode from v$pdbs;";
    try {
      Map<String, PdbOpenMode> pdbMap = new HashMap<>();
      executeSql.quickSQL(null, query, false)
          .forEach(row -> {
            String[] columns = row.split("#");
            String pdbName = columns[0];
            PdbOpenMode pdbMode = PdbOpenMode.getOpenMode(columns[1]);
            pdbMap.put(pdbName, pdbMode);
          });
      logger.info(pdbMap.toString());
      return pdbMap;
    } catch (SQLException e) {
      logger.error(lang.entxt("SQLEXCEPTION"), e);
      throw e;
    }
  }

  /**
   * Return the login mode for the given container (or current database).
   *
   * @param conName name of container to look at
   *
   * @return DBLoginStatus type
   */
  public DBLoginStatus getLoginMode(String conName) {
    logger.info(lang.entxt("START"));
    final String query = "select UPPER(TRIM(logins)) from v$instance;";
    String loginsStr = executeSql.simpleQueryNoError(conName, query);
    logger.info(lang.entxt("CONTAINER_NAME") + "[" + conName + "][" + loginsStr + "]");
    logger.info(lang.entxt("STOP"));
    return DBLoginStatus.getLoginStatus(loginsStr);
  }

  /**
   * Check if PDB is in restricted mode.
   *
   * @param containerName Name of the PDB to check
   * @return True if in restricted mode false otherwise
   */
  public boolean isPdbInRestrictedMode(String containerName) {
    logger.info(lang.entxt("START"));
    if (!config.isCdb() || containerName == null || containerName.equals("CDB$ROOT")) {
      logger.info(lang.entxt("STOP"));
      return false;
    }
    String statusQuery = String.format("select restricted from sys.v$pdbs where name = '%s';", containerName);
    String restricted = executeSql.simpleQueryNoError("CDB$ROOT", statusQuery);
    if (restricted != null && restricted.toUpperCase(Locale.ENGLISH).equals("YES")) {
      logger.info(lang.entxt("CE_M7"));
      logger.info(lang.entxt("STOP"));
      return true;
    } else {
      logger.info(lang.entxt("CE_M8"));
      logger.info(lang.entxt("STOP"));
      return false;
    }
  }

  /**
   * Set the PDB$SEED to READ_WRITE mode
   *
   * @throws CommonException exception can be one of:
   *                         SQL100   failed executing set read write
   *                         COM109     is not cdb
   */
  public void setPdbSeedReadWrite() throws CommonException {
    logger.info(lang.entxt("START"));
    if (!config.isIncludePDBSeed()) {
      throw new COM109(new IllegalStateException(lang.entxt("NOT_CDB")));
    }
    if (queryDbOpenMode("PDB$SEED").orElse(DBOpenMode.CLOSED) == DBOpenMode.READ_WRITE) {
      // seed is READ WRITE do nothing
      return;
    }
    if (config.getDbRole() == DatabaseRole.PHYSICAL_STANDBY
        || queryDbOpenMode("CDB$ROOT").orElse(DBOpenMode.CLOSED) != DBOpenMode.READ_WRITE) {
      // standby database or CDB$ROOT not open read write
      return;
    }

    final List<String> commands = Arrays.asList(
        "alter session set container=PDB$SEED;\n",
        "alter session set \"_oracle_script\"=true;\n",
        Utilities.cmpVersions(config.getSourceVersion(), Version.V12101) == 0 ?
            "alter pluggable database PDB$SEED close immediate instances=all;\n" :
            "alter pluggable database close immediate force instances=all;\n",
        "alter pluggable database open read write instances=all;\n"
    );

    try {
      logger.info(lang.entxt("SETTING_PDBSEED_READWRITE"));
      executeSql.quickSQL("PDB$SEED", String.join("", commands));
      logger.info(lang.entxt("FINISHED_PDBSEED_READWRITE"));
    } catch (SQLException e) {
      throw new SQL100(e);
    }
    logger.info(lang.entxt("STOP"));
  }

  /**
   * Set the PDB$SEED to READ ONLY mode
   *
   * @throws CommonException exception can be one of:
   *                         SQL100   failed executing set read only
   *                         COM109     is not cdb
   */
  public void setPdbSeedReadOnly() throws CommonException {
    logger.info(lang.entxt("START"));
    if (!config.isIncludePDBSeed()) {
      throw new COM109(new IllegalStateException(lang.entxt("NOT_CDB")));
    }
    if (queryDbOpenMode("PDB$SEED").orElse(DBOpenMode.CLOSED).isReadOnly()) {
      // seed is READ ONLY do nothing
      return;
    }

    final List<String> commands = Arrays.asList(
        "alter session set container=PDB$SEED;\n",
        "alter session set \"_oracle_script\"=true;\n",
        Utilities.cmpVersions(config.getSourceVersion(), Version.V12101) == 0 ?
            "alter pluggable database PDB$SEED close immediate instances=all;\n" :
            "alter pluggable database close immediate force instances=all;\n",
        "alter pluggable database PDB$SEED open read only instances=all;\n"
    );

    try {
      logger.info(lang.entxt("SETTING_PDBSEED_READONLY"));
      executeSql.quickSQL(null, String.join("", commands));
      logger.info(lang.entxt("FINISHED_PDBSEED_READONLY"));
    } catch (SQLException e) {
      throw new SQL100(e);
    }
    logger.info(lang.entxt("STOP"));
  }

  /**
   * For the PREFIXUPS stage in deploy mode, drop and recreate the invalid objects table
   *
   * @param stage  Stage for which the object table has to be created
   * @param conName container name
   * @param <STAGE>stage
   * @throws CommonException any error raised at source
   */
  public <STAGE extends Enum<?> & StageMethods> void createInvalidObjectTable(String conName, STAGE stage) throws CommonException {
    if (!((EnumMapper) stage).isSameAs(StageMapper.CommonStage.PREFIXUPS)) {
      return;
    }

    if (Settings.getInstance().getDepMode().isDeploy()) {
      String rptName = (config.isCdb() ? conName : config.getSid());
      logger.info(lang.entxt("INVOBJ_CREATE_START", rptName, INVOBJ_TAB));
      try {
        StringBuilder dropInvobjTableSql = new StringBuilder();
        StringBuilder createInvobjTableSql = new StringBuilder();
        if (AppUtils.pdbIsAppPDBClone(conName, config, stage)) {
          dropInvobjTableSql.append("alter session set \"_oracle_script\"=true;\n");
          createInvobjTableSql.append("alter session set \"_oracle_script\"=true;\n");
        }

        dropInvobjTableSql.append(String.join(NEW_LINE,
            "declare",
            "  no_table_found exception;",
            "  pragma exception_init(no_table_found, -942);",
            "begin",
            "  execute immediate 'drop table " + INVOBJ_TAB + "';",
            "exception when no_table_found then null;",
            "end;",
            "/"));
        executeSql.quickSQL(conName, dropInvobjTableSql.toString());

        createInvobjTableSql.append(String.join(NEW_LINE,
            "create table " + INVOBJ_TAB + " as ",
            "(select owner || '.' || object_name object_name, object_type",
            " from sys.dba_objects",
            " where status = 'INVALID');"));

        executeSql.quickSQL(conName, createInvobjTableSql.toString());
      } catch (SQLException e) {
        throw new SQL100(e);
      } finally {
        logger.info(lang.entxt("INVOBJ_CREATE_END", rptName, INVOBJ_TAB));
      }
    }
  }


}
