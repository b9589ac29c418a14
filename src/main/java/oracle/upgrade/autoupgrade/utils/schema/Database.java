package oracle.upgrade.autoupgrade.utils.schema;

import static oracle.commons.context.Constants.NEW_LINE;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.DB100;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.CheckForErrorsStatus;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Database operations of the upgrade utility, executed through an ExecuteSql instance
 * set up for the source database, the target database or the target CDB.
 */
public class Database extends CommonDatabase<UpgradeConfig> {

    /**
     * Name of the stage this database instance works for
     */
    protected final String stageName;

    /**
     * Default constructor
     *
     * @param executeSql to use to execute the commands
     * @param logger     to use for logging
     * @param config     the upgrade configuration of the job
     * @param stageName  name of the stage this instance works for
     */
    protected Database(ExecuteSql executeSql, UpgLogger logger, UpgradeConfig config, String stageName) {
        super(executeSql, logger, config);
        this.stageName = stageName;
    }

    /**
     * Factory method that uses the context from the source database
     *
     * @param logger    to use for logging
     * @param config    the upgrade configuration of the job
     * @param stageName name of the stage this instance works for
     * @return Database that runs its commands from the source home
     */
    public static Database useSource(UpgLogger logger, UpgradeConfig config, String stageName) {
        return new Database(ExecuteSql.execFromSource(logger, config), logger, config, stageName);
    }

    /**
     * Factory method that uses the context from the target database
     *
     * @param logger    to use for logging
     * @param config    the upgrade configuration of the job
     * @param stageName name of the stage this instance works for
     * @return Database that runs its commands from the target home
     */
    public static Database useTarget(UpgLogger logger, UpgradeConfig config, String stageName) {
        return new Database(ExecuteSql.execFromTarget(logger, config), logger, config, stageName);
    }

    /**
     * Factory method that uses the context from the target CDB
     *
     * @param logger    to use for logging
     * @param config    the upgrade configuration of the job
     * @param stageName name of the stage this instance works for
     * @return Database that runs its commands in the target CDB
     */
    public static Database useTargetCDB(UpgLogger logger, UpgradeConfig config, String stageName) {
        return new Database(ExecuteSql.execFromTargetCDB(logger, config), logger, config, stageName);
    }

    /**
     * Factory method that picks the home the given stage runs from
     *
     * @param logger to use for logging
     * @param config the upgrade configuration of the job
     * @param stage  the stage this instance works for
     * @return Database that runs its commands from the home of the stage
     */
    public static Database useSmartDB(UpgLogger logger, UpgradeConfig config, Stage stage) {
        return new Database(ExecuteSql.smartExec(logger, config, stage), logger, config, stage.name());
    }


    /* --- State of the database and its containers --- */

    /**
     * @param conName a container name
     * @return true when the name is a PDB: of the CDB of the job (not null, not the root, not the
     *     SID), or of the target CDB the job plugs its database into
     */
    private boolean isPdb(final String conName) {
        if (conName == null || "CDB$ROOT".equalsIgnoreCase(conName)) {
            return false;
        }
        if (config.isCdb()) {
            return !conName.equalsIgnoreCase(config.getSid());
        }
        return executeSql.getEnv().getSelectDB() == ExecutionEnv.SelectDB.TARGET_CDB;
    }

    /**
     * @param conName a PDB
     * @param logError true to log a failing query as an error
     * @return the open mode of the PDB as the root shows it
     */
    private DBOpenMode pdbOpenMode(final String conName, final boolean logError) {
        final String query = String.format("SELECT OPEN_MODE FROM V$PDBS WHERE NAME='%s';",
            conName.toUpperCase(Locale.ENGLISH));
        final DBOpenMode openMode = DBOpenMode.getOpenMode(executeSql.simpleQueryNoError("CDB$ROOT", query, logError));
        logger.info(lang.entxt("CONTAINER_NAME") + "[" + conName + "][" + openMode + "]");
        return openMode != null ? openMode : DBOpenMode.CLOSED;
    }

    /**
     * @return the status of the instance (of the root for a CDB); CLOSED when it can not be read
     */
    public DBStatus getDbStatus() {
        return queryDbStatus().orElse(DBStatus.CLOSED);
    }

    /**
     * @param conName a container, the database or its root when null
     * @return the status of the container: for a PDB, derived from its open mode; CLOSED when it can
     *     not be read
     */
    public DBStatus getDbStatus(final String conName) {
        if (!isPdb(conName)) {
            return conName == null ? getDbStatus() : queryDbStatus(conName).orElse(DBStatus.CLOSED);
        }
        switch (pdbOpenMode(conName, false)) {
            case MIGRATE:
                return DBStatus.OPEN_MIGRATE;
            case READ_WRITE:
            case READ_ONLY:
            case READ_ONLY_WITH_APPLY:
                return DBStatus.OPEN;
            case MOUNTED:
                return DBStatus.MOUNTED;
            default:
                return DBStatus.CLOSED;
        }
    }

    /**
     * @return the open mode of the database (of the root for a CDB); CLOSED when it can not be read
     */
    public DBOpenMode getDbOpenMode() {
        return queryDbOpenMode().orElse(DBOpenMode.CLOSED);
    }

    /**
     * @param conName a container, the database or its root when null
     * @return the open mode of the container; CLOSED when it can not be read
     */
    public DBOpenMode getDbOpenMode(final String conName) {
        if (isPdb(conName)) {
            return pdbOpenMode(conName, true);
        }
        return (conName == null ? queryDbOpenMode() : queryDbOpenMode(conName)).orElse(DBOpenMode.CLOSED);
    }

    /**
     * @param logError true to log a failing query as an error
     * @return true when the database (the root of a CDB) is open, normally or for upgrade
     */
    public boolean isDBOpened(final boolean logError) {
        return isDBOpened(config.isCdb() ? "CDB$ROOT" : null, logError);
    }

    /**
     * @param conName  a container, the database or its root when null
     * @param logError true to log a failing query as an error
     * @return true when the container is open, normally or for upgrade
     */
    public boolean isDBOpened(final String conName, final boolean logError) {
        return isDBOpened(conName, logError, false);
    }

    /**
     * @param conName   a container, the database or its root when null
     * @param logError  true to log a failing query as an error
     * @param readWrite true to count only a container open read write
     * @return true when the container is open (read write when asked)
     */
    public boolean isDBOpened(final String conName, final boolean logError, final boolean readWrite) {
        if (isPdb(conName)) {
            final DBOpenMode openMode = pdbOpenMode(conName, logError);
            return readWrite ? openMode == DBOpenMode.READ_WRITE
                : openMode != DBOpenMode.MOUNTED && openMode != DBOpenMode.CLOSED;
        }
        final String query = "SELECT STATUS FROM V$INSTANCE;";
        final DBStatus status = DBStatus.getStatus(executeSql.simpleQueryNoError(conName, query, logError));
        if (status == null || !status.isOpen()) {
            return false;
        }
        return !readWrite || getDbOpenMode(conName) == DBOpenMode.READ_WRITE;
    }

    /**
     * @param logError true to log a failing query as an error
     * @return true when the database (the root of a CDB) is open for upgrade
     */
    public boolean isDBOpenedUpgrade(final boolean logError) {
        final String query = "SELECT STATUS FROM V$INSTANCE;";
        final String conName = config.isCdb() ? "CDB$ROOT" : null;
        return DBStatus.getStatus(executeSql.simpleQueryNoError(conName, query, logError)) == DBStatus.OPEN_MIGRATE;
    }

    /**
     * @return true when the database runs as a cluster database
     */
    public boolean isRAC() throws SQLException {
        final String value = executeSql.simpleQuery(
            "SELECT UPPER(VALUE) FROM V$PARAMETER WHERE NAME='cluster_database';");
        return value != null && value.trim().equals("TRUE");
    }

    /**
     * @return the clause making a PDB statement act on all the instances of a cluster database,
     *     empty otherwise
     */
    public String getAllInstances() {
        try {
            return isRAC() ? "instances=all" : "";
        } catch (SQLException e) {
            logger.warn(lang.entxt("LOG_ONE_VALUE", e.getMessage()), e);
            return "";
        }
    }

    /* --- Application containers --- */

    /**
     * @param conName a PDB
     * @return true when the PDB is an application root
     * @throws SQLException when the query fails
     */
    public boolean isApplicationRootPDB(final String conName) throws SQLException {
        final String query = String.format("SELECT APPLICATION_ROOT FROM V$PDBS WHERE NAME='%s';",
            conName.toUpperCase(Locale.ENGLISH));
        return "YES".equalsIgnoreCase(trim(executeSql.simpleQuery("CDB$ROOT", query)));
    }

    /**
     * @param conName an application PDB
     * @return the name of its application root, null when it has none or it can not be read
     */
    public String getAppRootFromAppPdb(final String conName) {
        final String query = String.format(String.join(" ",
            "SELECT R.NAME FROM V$PDBS P, V$PDBS R",
            "WHERE P.NAME='%s' AND R.CON_ID = P.APPLICATION_ROOT_CON_ID;"), conName.toUpperCase(Locale.ENGLISH));
        final String root = trim(executeSql.simpleQueryNoError("CDB$ROOT", query));
        return root == null || root.isEmpty() ? null : root;
    }

    /**
     * Level 1 of the upgrade of the PDBs: the PDBs that are no application PDB, and the application
     * roots that are no clone.
     *
     * @param conName a PDB
     * @return true when the PDB is upgraded at level 1
     * @throws SQLException when the query fails
     */
    public boolean isLevel1(final String conName) throws SQLException {
        final String query = String.format(String.join(" ",
            "SELECT COUNT(*) FROM V$PDBS WHERE NAME='%s' AND",
            "((APPLICATION_ROOT='NO' AND APPLICATION_PDB='NO') OR",
            "(APPLICATION_ROOT='YES' AND APPLICATION_ROOT_CLONE='NO'));"), conName.toUpperCase(Locale.ENGLISH));
        return !"0".equals(trim(executeSql.simpleQuery("CDB$ROOT", query)));
    }

    /**
     * Levels 2 and 3 of the upgrade of the PDBs: the clones of an application root.
     *
     * @param conName an application root
     * @return the names of the clones of the application root, comma separated; null when it has none
     * @throws SQLException when the query fails
     */
    public String isLevel2or3(final String conName) throws SQLException {
        final String query = String.format(String.join(" ",
            "SELECT C.NAME FROM V$PDBS R, V$PDBS C WHERE R.NAME='%s'",
            "AND C.APPLICATION_ROOT_CON_ID = R.CON_ID AND C.APPLICATION_ROOT_CLONE='YES' ORDER BY C.CON_ID;"),
            conName.toUpperCase(Locale.ENGLISH));
        final List<String> clones = new ArrayList<>();
        for (String row : executeSql.quickSQL("CDB$ROOT", query, false)) {
            if (row != null && !row.trim().isEmpty()) {
                clones.add(row.trim());
            }
        }
        return clones.isEmpty() ? null : String.join(",", clones);
    }

    /**
     * Level 4 of the upgrade of the PDBs: the application PDBs, upgraded after their root.
     *
     * @param conName a PDB
     * @return true when the PDB is an application PDB
     * @throws SQLException when the query fails
     */
    public boolean isLevel4(final String conName) throws SQLException {
        final String query = String.format(String.join(" ",
            "SELECT COUNT(*) FROM V$PDBS WHERE NAME='%s' AND APPLICATION_PDB='YES'",
            "AND APPLICATION_ROOT='NO' AND APPLICATION_SEED='NO';"), conName.toUpperCase(Locale.ENGLISH));
        return !"0".equals(trim(executeSql.simpleQuery("CDB$ROOT", query)));
    }

    private static String trim(final String value) {
        return value == null ? null : value.trim();
    }

    /* --- Opening, closing and restarting --- */

    /**
     * Runs startup or other instance-level commands, checking the output for errors.
     *
     * @param commands the commands
     * @param what     name shown in the messages
     * @return 0 on success, else an error code
     */
    private int runInstanceCommands(final List<String> commands, final String what) {
        final String sqlRetBuffer;
        try {
            sqlRetBuffer = executeSql.doSqlCmds(commands, null, null, true);
        } catch (SQLException se) {
            logger.errorBoth(se, "DBOPEN_FAILED", what, se.getMessage());
            return 1;
        }
        logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
        final CheckForErrorsStatus retStat = checkForErrors.checkBuf(sqlRetBuffer);
        if (retStat.getStatus() != 0) {
            logger.errorBoth("DBOPEN_FAILED", what, sqlRetBuffer);
        }
        return retStat.getStatus();
    }

    /**
     * @param startup  the startup command without its end
     * @param pfile    the parameter file to start with, none when null or empty
     * @return the command, or null when the named pfile does not exist
     */
    private String startupCommand(final String startup, final String pfile) {
        if (pfile == null || pfile.trim().isEmpty()) {
            return startup + ";";
        }
        if (!Files.exists(Paths.get(pfile))) {
            checkForErrors.checkBuf("ORA-01078:" + pfile);
            logger.errorBoth("PFILE", pfile);
            return null;
        }
        return String.format("%s pfile='%s';", startup, pfile);
    }

    /**
     * Starts the database and opens it normally (its PDBs as their saved state says).
     *
     * @param pfile parameter file to start with, none when empty
     * @return 0 on success, else an error code
     */
    public int dbOpenNormal(final String pfile) {
        return startup("startup", pfile);
    }

    /**
     * Starts the database in upgrade mode; in a CDB only the root (and the seed) are opened.
     *
     * @param pfile parameter file to start with, none when empty
     * @return 0 on success, else an error code
     */
    public int dbOpenForUpgradeRootOnly(final String pfile) {
        return startup("startup upgrade", pfile);
    }

    /**
     * Starts the instance; one still running (e.g. left open by the upgrade driver) is shut down first,
     * so that the database is restarted in the mode asked.
     *
     * @param command the startup command without its pfile
     * @param pfile   parameter file to start with, none when empty
     * @return 0 on success, else an error code
     */
    private int startup(final String command, final String pfile) {
        logger.info(lang.entxt("START"));
        final String startup = startupCommand(command, pfile);
        if (startup != null && getDbStatus() != DBStatus.CLOSED) {
            try {
                shutDownDatabase();
            } catch (AutoUpgException e) {
                logger.warn(lang.entxt("SHUTDOWN_DB_FAILED", dbName, e.getMessage()), e);
            }
        }
        final int retStat = startup == null ? 1 : runInstanceCommands(Collections.singletonList(startup), dbName);
        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Starts the database in upgrade mode, with all the PDBs of a CDB opened for upgrade.
     *
     * @param pfile parameter file to start with, none when empty
     * @return 0 on success, else an error code
     */
    public int dbOpenForUpgrade(final String pfile) {
        logger.info(lang.entxt("START"));
        final String startup = startupCommand("startup upgrade", pfile);
        if (startup == null) {
            return 1;
        }
        final List<String> commands = new ArrayList<>();
        commands.add(startup);
        if (config.isCdb()) {
            commands.add("alter pluggable database all except PDB$SEED open upgrade;");
        }
        final int retStat = runInstanceCommands(commands, dbName);
        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Opens a PDB read write with restricted logins, closing it first.
     *
     * @param conName the PDB
     * @return 0 on success, else an error code
     */
    public int dbOpenPdbNormalRestricted(final String conName) {
        return dbOpenPdb(conName, false);
    }

    /**
     * Opens a PDB in the given state: for upgrade when the status is OPEN_MIGRATE, else in the open
     * mode and with the logins given.
     *
     * @param conName     the PDB
     * @param status      OPEN_MIGRATE for upgrade, OPEN otherwise
     * @param openMode    how to open it when not for upgrade
     * @param loginStatus restricted or allowed logins
     * @return 0 on success, 1 on failure
     */
    public int dbOpenPdbInAnyMode(final String conName, final DBStatus status, final DBOpenMode openMode,
                                  final DBLoginStatus loginStatus) {
        if (status == DBStatus.OPEN_MIGRATE) {
            return dbOpenPdbForUpgrade(conName);
        }
        try {
            dbOpenPDB(openMode, loginStatus, conName);
            return 0;
        } catch (SQLException e) {
            logger.errorBoth(e, "DBOPEN_FAILED", conName, e.getMessage());
            return 1;
        }
    }

    /**
     * Opens each PDB of the configuration (as named at the stage of this instance), going on after
     * a failure.
     *
     * @param status      OPEN_MIGRATE for upgrade, OPEN for read write
     * @param loginStatus restricted or allowed logins
     * @return 0 when all opened, else the code of the last failure
     */
    public int openAllPDBsInUC(final DBStatus status, final DBLoginStatus loginStatus) {
        logger.info(lang.entxt("START"));
        int retStat = 0;
        final List<String> pdbs = Arrays.stream(Stage.values())
            .filter(stage -> stage.name().equalsIgnoreCase(stageName) || stage.toString().equalsIgnoreCase(stageName))
            .findFirst()
            .map(stage -> config.getPdbNamesList(stage))
            .orElseGet(() -> config.getPdbList().stream().map(Container::getName).collect(Collectors.toList()));
        for (String pdb : pdbs) {
            final int stat = dbOpenPdbInAnyMode(pdb, status, DBOpenMode.READ_WRITE, loginStatus);
            if (stat != 0) {
                retStat = stat;
            }
        }
        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Opens a PDB read write on all the instances of a cluster database.
     *
     * @param pdbName    the PDB
     * @param restricted true for restricted logins
     * @return 0 on success, 1 on failure
     */
    public int openRACPDBs(final String pdbName, final boolean restricted) {
        logger.info(lang.entxt("START"));
        final String openDML = String.join(NEW_LINE,
            "alter session set \"_oracle_script\" = true;",
            "alter pluggable database \"" + pdbName + "\" open read write" + (restricted ? " restricted" : "")
                + " instances=all;");
        try {
            executeSql.quickSQL("CDB$ROOT", openDML);
        } catch (SQLException e) {
            // ORA-65019: the PDB is already open
            if (e.getErrorCode() != 65019) {
                logger.errorBoth(e, "DBOPEN_FAILED", pdbName, e.getMessage());
                return 1;
            }
        }
        logger.info(lang.entxt("STOP"));
        return 0;
    }

    /**
     * Closes a PDB on all the instances and opens it again read write.
     *
     * @param pdbName the PDB
     */
    public void restartPdb(final String pdbName) {
        logger.info(lang.entxt("START"));
        try {
            dbOpenPDB(DBOpenMode.READ_WRITE, DBLoginStatus.ALLOWED, pdbName);
        } catch (SQLException e) {
            logger.warn(lang.entxt("LOG_ONE_VALUE", e.getMessage()), e);
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Shuts the database down and starts it again normally, opening the PDBs of the stage.
     *
     * @param stage the stage naming the PDBs
     * @throws AutoUpgException when the database can not be shut down or started
     */
    public void restartDB(final Stage stage) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        shutDownDatabase();
        if (dbOpenNormal(null) != 0) {
            throw AutoUpgException.convertToUpgrade(new DB100(config.getDbName(), "startup"));
        }
        if (config.isCdb()) {
            config.getPdbNamesList(stage).forEach(this::restartPdb);
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Shuts the database down when it is open and starts it mounted.
     *
     * @throws AutoUpgException when the database can not be mounted
     */
    public void mountDatabase() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        final DBStatus status = getDbStatus();
        if (status == DBStatus.MOUNTED) {
            logger.info(lang.entxt("STOP"));
            return;
        }
        if (status != DBStatus.CLOSED) {
            shutDownDatabase();
        }
        if (dbStartupMount(null) != 0) {
            throw AutoUpgException.convertToUpgrade(new DB100(config.getDbName(), "startup mount"));
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Starts the closed database mounted, then opens it read only.
     *
     * @param job  the job the database belongs to
     * @param name the name the database is known by in the job's messages
     * @throws AutoUpgException when the database can not be mounted or opened
     */
    public void openDBReadOnly(final UpgradeJob job, final String name) throws AutoUpgException {
        if (dbStartupMount(null) != 0) {
            throw AutoUpgException.convertToUpgrade(new DB100(config.getDbName(), "startup mount"));
        }
        openDBReadOnlyOnMount(job, name);
    }

    /**
     * Opens the mounted database read only.
     *
     * @param job  the job the database belongs to
     * @param name the name the database is known by in the job's messages
     * @throws AutoUpgException when the database can not be opened
     */
    public void openDBReadOnlyOnMount(final UpgradeJob job, final String name) throws AutoUpgException {
        logger.info(lang.entxt("LOG_TWO_VALUES", job.getJobId(), name));
        try {
            final String sqlRetBuffer = executeSql.doSqlCmds(
                Collections.singletonList("alter database open read only;"), null, null, true);
            if (checkForErrors.checkBuf(sqlRetBuffer).getStatus() != 0) {
                logger.errorBoth("DBOPEN_FAILED", name, sqlRetBuffer);
                throw AutoUpgException.convertToUpgrade(new DB100(config.getDbName(), "alter database open read only"));
            }
        } catch (SQLException e) {
            throw AutoUpgException.convertToUpgrade(new DB100(config.getDbName(), "alter database open read only"));
        }
    }

    /**
     * Stops a running upgrade: closes the PDB with abort, or shuts the whole database down with
     * abort for the root or the database.
     *
     * @param jobId         the job
     * @param stage         the stage being stopped
     * @param containerName the PDB being upgraded, null for the whole database
     * @return 0 on success, else an error code
     */
    public int dbAbortUpgrade(final int jobId, final Stage stage, final String containerName) {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("LOG_THREE_VALUES", jobId, stage, containerName));
        final String command = isPdb(containerName)
            ? "alter pluggable database \"" + containerName + "\" close abort instances=all;"
            : "shutdown abort";
        int retStat;
        try {
            executeSql.doSqlCmds(Collections.singletonList(command), null, null, true);
            retStat = 0;
        } catch (SQLException e) {
            logger.warn(lang.entxt("LOG_ONE_VALUE", e.getMessage()), e);
            retStat = 1;
        }
        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Shuts the database down.
     *
     * @throws AutoUpgException when the shutdown fails
     */
    @Override
    public void shutDownDatabase() throws AutoUpgException {
        shutDownDatabase(null);
    }

    /**
     * Shuts the database (or closes a PDB) down.
     *
     * @param conName the PDB to close, the whole database when null or the root
     * @throws AutoUpgException when the shutdown fails
     */
    @Override
    public void shutDownDatabase(final String conName) throws AutoUpgException {
        try {
            super.shutDownDatabase(conName);
        } catch (AutoUpgException e) {
            throw e;
        } catch (CommonException e) {
            throw AutoUpgException.convertToUpgrade(e);
        }
    }
}
