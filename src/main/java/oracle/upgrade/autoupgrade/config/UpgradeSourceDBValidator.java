/*
 * Gathers facts about a source database before an AutoUpgrade run and checks them. It sends SQL
 * through the inherited sql helper and turns the results into versions, editions, container lists,
 * patch records and Data Guard answers. The constructor first decides whether the database status
 * is acceptable for the deploy mode. Only when it is does it read the unique name and the PDB name
 * case-sensitivity parameter, which later messages and name matching depend on. Most finders log a
 * localized error and return null or "N/A" when a query fails, while the Data Guard and container
 * checks throw ConfigurationError. generateInclusionList combines getAllContainersList, the user's
 * pdbs text and the inclusion or exclusion helpers, then hands the result to sql.morph.
 */
package oracle.upgrade.autoupgrade.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commons.context.HWUtils;
import oracle.commons.context.Version;
import oracle.commons.pojo.CommonDbValidator;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.collect.collect.MultimapLinkedList;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.pojos.DatabaseRole;
import oracle.commonx.pojos.pojos.DbCpu;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.pojos.pojos.PatchRecord;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.errors.CON4000;
import oracle.upgrade.autoupgrade.utils.errors.CON4001;
import oracle.upgrade.autoupgrade.utils.pojos.DBLink;
import oracle.upgrade.commons.errors.ErrorControl;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;

/**
 * This class validates any conditions that are only necessary before upgrading.
 */
public class UpgradeSourceDBValidator extends DBValidable implements CommonDbValidator {

    /**
     * Holds the db_unique_name read at construction, or "N/A" when the database was not up or the
     * query failed. Most error messages below are built with it.
     */
    private final String dbName;
    /**
     * True only when the inherited dbStatus was one of allowedStatusList at construction. It is
     * never refreshed, so later status changes are not reflected.
     */
    private final boolean isDBUp;
    private final String oracleHome;
    private final String oracleSid;
    /**
     * Always false when the database was not up. When true, pdbs lists keep their case and hasPdb
     * compares names exactly.
     */
    private final boolean pdbNamesCaseSensitive;
    private final DeployMode deployMode;
    /**
     * Holds the statuses accepted for this run. It is computed once from simpleInit, the deploy
     * mode and the follower flag.
     */
    private final List<DBStatus> allowedStatusList;

    private final Language lang = Language.getInstance();
    /**
     * Accepts comma-separated names built from letters, digits, '$' and '_', with optional spaces
     * around commas. For example, "PDB1, PDB2" matches, while "PDB-1" fails because '-' is outside
     * the allowed characters.
     */
    private final Pattern pdbListPattern = Pattern.compile("^([a-zA-Z0-9$_]+\\s*(,?\\s*[a-zA-Z0-9$_])+)$");
    /**
     * Used with find(), so either alternative is enough. A plain word such as "orcl1" matches the
     * first alternative, and a name ending in a word after '-', '|', '_' or '$', such as "orcl-1",
     * matches the second.
     */
    private final Pattern instanceNamePattern = Pattern.compile("(^\\w+$|\\w+(?:[\\-|_$])\\w*$)");
    /**
     * Checks the CDB column value; "yes" and "no" are accepted in any case.
     */
    private final Pattern yesNo = Pattern.compile("^(yes|no)$", Pattern.CASE_INSENSITIVE);
    /**
     * Anchored at both ends, so find() behaves as a full match. One to five dot-separated numeric
     * fields are allowed: "19.3.0.0.0" passes, while "19.3.0.0.0.1" or "19c" fail.
     */
    private final Pattern versionPattern = Pattern.compile("^\\d+(\\.\\d+){0,4}$");

    public UpgradeSourceDBValidator(String oracleHome, String oracleSID, String oracleBase, String tnsAdmin, String ldapAdmin, UpgradeSettingsGear gear, boolean simpleInit, DBLink dbLink) {
        super(gear.getLogger(),
            new ExecutionEnv.ExecutionEnvBuilder(
                    oracleHome)
                    .oracleSid(oracleSID)
                    .oracleBase(oracleBase)
                    .tnsAdmin(tnsAdmin)
                    .ldapAdmin(ldapAdmin)
                    .setEnvPath(gear.getSqlFileDir())
                    .build(),
                    dbLink);
        this.oracleHome = oracleHome;
        this.oracleSid = oracleSID;

        // Must be assigned before genAllowedStatusList runs, because that method reads this field
        // rather than asking the gear.
        this.deployMode = gear.getDeployMode();
        this.allowedStatusList = genAllowedStatusList(simpleInit, gear);
        // dbStatus is set by the superclass constructor from the execution environment built
        // above, so it is already known here.
        this.isDBUp = allowedStatusList.contains(dbStatus);
        // The unique name is only queried on an accepted status; otherwise messages fall back to
        // "N/A".
        this.dbName = isDBUp ? initializeDbUniqueName() : "N/A";
        // Short-circuits so the parameter query is never run against a database that is not up.
        this.pdbNamesCaseSensitive = isDBUp && initializeCaseSensitivePdbNames();
    }

    /**
     * Picks the accepted statuses. A simple init accepts only OPEN. An UPGRADE follower accepts
     * only OPEN, an UPGRADE leader accepts OPEN_MIGRATE or OPEN, and every other mode accepts OPEN
     * or MOUNTED.
     */
    private List<DBStatus> genAllowedStatusList(boolean simpleInit, UpgradeSettingsGear gear) {
        if (simpleInit) {
            return Collections.singletonList(DBStatus.OPEN);
        }
        if (deployMode == DeployMode.UPGRADE) {
            if (gear.isFollower()) {
                return Collections.singletonList(DBStatus.OPEN);
            } else {
                return Arrays.asList(DBStatus.OPEN_MIGRATE, DBStatus.OPEN);
            }
        } else {
            return Arrays.asList(DBStatus.OPEN, DBStatus.MOUNTED);
        }
    }

    public DBStatus getDbStatus() {
        return dbStatus;
    }

    public boolean getDBUp() {
        return isDBUp;
    }

    /**
     * Reports connection errors related to the environment or configuration.
     * @param prefix Prefix of the calling method for internal logging
     * @return Connection error message
     */
    public Optional<String> reportConnectionErrors(String prefix) {
        // Returns empty when the database was up at construction. Otherwise it prints a diagnosis
        // and returns a one-line cause, which is a password error, the message of a failed probe,
        // or a CON4001 cause.
        logger.debug("validating database is available [" + prefix + "]");

        if (isDBUp) {
            return Optional.empty();
        }

        // For example, a mode outside ANALYZE and POSTFIXUPS whose list is [OPEN, MOUNTED] is
        // reported to the user as accepting only [OPEN].
        boolean keepMounted = deployMode == DeployMode.ANALYZE || deployMode == DeployMode.POSTFIXUPS;
        // MOUNTED is only reported as an allowed status in ANALYZE and POSTFIXUPS modes
        List<DBStatus> reportableStatusList = allowedStatusList.stream()
                .filter(dbStatus -> keepMounted || dbStatus != DBStatus.MOUNTED)
                .collect(Collectors.toList());

        // This header line goes to standard error before either branch runs, so every failure path
        // prints it.
        StdUtil.errPrintln(lang.txt("UCM_30", oracleSid, prefix));
        // A reachable database in the wrong status only gets this log entry; the CON4001 cause at
        // the end is the returned result.
        if (dbStatus != DBStatus.CLOSED) {
            logger.errorBoth("DB_WRONG_STATUS", oracleSid, dbStatus, deployMode.userDeployMode(), reportableStatusList);
        } else {
            //
            // If it reaches this point it could be either a configuration problem
            // with auConnect or some kind of environment problem beyond AutoUpgrade control
            //
            // 1. Invalid username/password
            //
            try {
                // This forces username/password validation
                sql.simpleQuery("prompt AutoUpgrade");
            } catch (SQLException e) {
                // Only ORA-01017 returns early. Any other SQLException from the probe is ignored
                // and the diagnosis continues with the steps below.
                if (e.getErrorCode() == 1017) {
                    // ORA-01017: invalid username/password; logon denied
                    String msgloc = lang.txt("UCV_INVALID_USER_PASSWORD");
                    logger.errorBoth("UCV_INVALID_USER_PASSWORD");
                    return Optional.of(lang.txt("ERROR_SUMMARY", msgloc));
                }
            }

            // 2. logs the status error and the SQL environment information
            logger.errorBoth("DB_WRONG_STATUS_WHILE_CLOSED", oracleSid, deployMode.userDeployMode(), reportableStatusList);
            // Both the CON4000 error and the SQL environment are printed so the user can check the
            // home and SID that were used.
            ErrorControl.printError(new CON4000(oracleSid, oracleHome), logger);
            StdUtil.errPrintln(sql.env());

            // 3. attempt Oracle connection and triggers ORA-XXXXX error
            try {
                // If this query unexpectedly succeeds, no ORA error is available and the method
                // falls through to the generic CON4001 cause.
                sql.quickSQL("CDB$ROOT", "select status from sys.v$instance;", false);
            } catch (SQLException e) {
                // Returns the driver's message, which carries the ORA code that explains why the
                // connection failed.
                return Optional.of(lang.txt("ERROR_SUMMARY", e.getMessage()));
            }
        }
        // Reached for a non-closed wrong status, or when the closed-status probe raised no error.
        return Optional.of(new CON4001(oracleSid, dbStatus, deployMode.userDeployMode(), reportableStatusList).getAUCause(false));
    }

    public DbEdition getDbEdition(String sourceVersion) {
        if (UpgradeUtilities.cmpVersions(sourceVersion, Version.V12101) >= 0) {
            String editionQuery = "select upper(trim(EDITION)) from sys.v_$instance%s;";
            String editionQueryResult = sql.simpleQueryNoError(editionQuery);

            Optional<DbEdition> dbEdition = DbEdition.getEdition(editionQueryResult);

            if (dbEdition.isPresent()) {
                return dbEdition.get();
            } else {
                String msgloc = lang.txt("EDITION_QUERY_ERR", dbName);
                String msgeng = lang.entxt("EDITION_QUERY_ERR", dbName);
                String banner = sql.simpleQueryNoError("select banner from sys.v_$version%s;");
                logger.error(msgeng, msgloc);
                logger.error(banner);
                throw new ConfigurationError(msgloc);
            }
        } else {
            String eeQuery = "select banner from sys.v_$version%s where upper(banner) like '%%DATABASE%%';";
            String queryResult = sql.simpleQueryNoError(eeQuery);

            if (queryResult == null) {
                return null;
            }

            // Needs a space on both sides of "Enterprise Edition" or "EE" and more text after it.
            // For example, "Oracle Database 11g Enterprise Edition Release 11.2.0.4.0" gives EE,
            // and a banner without either phrase gives SE.
            Pattern eePattern = Pattern.compile("^.*Database.* (Enterprise Edition|EE) .*$", Pattern.CASE_INSENSITIVE);
            Matcher eeMatcher = eePattern.matcher(queryResult);

            if (eeMatcher.matches()) {
                String displayEdition = DbEdition.EE.getVal();
                DbEdition dbEdition = DbEdition.EE;

                // Only the EE result is logged; SE is returned silently.
                logger.info(lang.entxt("DATABASE_WHICH_EDITION", displayEdition));
                return dbEdition;
            } else {
                return DbEdition.SE;
            }
        }
    }

    public String findDBVersionBeforeUpgrade(String conName) {
        String version;
        try {
            // Prefers prv_version_full and falls back to prv_version inside the same row through
            // nvl.
            version = sql.simpleQuery(conName, "select trim(nvl(prv_version_full, prv_version)) from sys.registry$ where lower(cid) = 'catalog';", false);
        } catch (SQLException e) {
            // ORA-01219 means the container is not open, so asking again with another column
            // cannot help and the check fails hard.
            if (e.getErrorCode() == 1219) {
                // A null container name is shown as empty text in the message.
                String conNameStr = conName == null ? "" : conName;
                // ORA-01219: database not open: queries allowed on fixed tables or views only
                String msgloc = lang.txt("UCV_DATABASE_PDB_CLOSE", conNameStr, dbName);
                String msgeng = lang.entxt("UCV_DATABASE_PDB_CLOSE", conNameStr, dbName);
                logger.error(msgeng, msgloc);
                throw new ConfigurationError(msgloc);
            } else {
                // Any other SQL error clears the result so the simpler prv_version query below is
                // tried.
                version = null;
            }
        }

        // Compatibility mode. If previous query fails, try prv_version
        if (version == null) {
            version = sql.simpleQueryNoError(conName, "select trim(prv_version) from sys.registry$ where lower(cid) = 'catalog';");
        }

        // Both queries produced nothing, so no previous version can be reported.
        if (version == null) {
            // It did not work with prv_version, so fail
            String msgloc = lang.txt("UCV_POSTFIXUPS_VERSION_QUERY_ERR", dbName);
            String msgeng = lang.entxt("UCV_POSTFIXUPS_VERSION_QUERY_ERR", dbName);
            logger.error(msgeng, msgloc);
            throw new ConfigurationError(msgloc);
        } else {
            Matcher matcher = versionPattern.matcher(version);

            // A malformed value is logged and reported as "N/A" instead of failing the run.
            if (!matcher.find()) {
                logger.error(lang.entxt("UCV_VERSION_RESULT_ERR", dbName, version), lang.txt("UCV_VERSION_RESULT_ERR", dbName, version));
                return "N/A";
            }
        }

        return version;
    }

    /**
     * Reports true only when registry$upg_summary holds exactly one row with con_id -50. A count
     * of "0" or "2", or a failed query, gives false.
     */
    public boolean isRootPatched() {
        logger.info(lang.txt("START"));

        String count = sql.simpleQueryNoError("select count(*) from sys.registry$upg_summary where con_id=-50;");

        boolean isRootPatched = (count != null) && (count.equals("1"));

        logger.info(lang.entxt("UCM_79", "isRootPatched", isRootPatched));
        logger.info(lang.txt("STOP"));

        return isRootPatched;
    }

    @Override
    public Optional<String> getDBVersion() {
        // A database that was not up yields empty rather than a query error. A reachable one may
        // still yield "N/A" from findDBVersion.
        if (!getDBUp()) {
            return Optional.empty();
        }
        return Optional.of(findDBVersion());
    }

    /**
     * Keeps the containers whose CATPROC registry row passes the check below and drops the others.
     * A container whose catalog version is missing or malformed stops the whole call with a
     * ConfigurationError.
     */
    public List<Container> validateContainersAreUpgradable(List<Container> pdbs, String prefix) {
        List<Container> containers = new ArrayList<>();

        for (Container container : pdbs) {
            String version = sql.simpleQueryNoError(container.getName(), "select trim(version) from registry$ where lower(cid)='catalog';");
            if (invalidVersion(version)) {
                String msgloc = lang.txt("UCV_CONTAINER_VERSION", prefix, container);
                logger.errorBoth("UCV_CONTAINER_VERSION", prefix, container);
                throw new ConfigurationError(msgloc);
            }

            // Compares version_full from release 18 onward and version before it, so both sides of
            // each comparison use the same column.
            String fullOrNot = (UpgradeUtilities.cmpVersions(version, Version.V18) >= 0) ? "version_full" : "version";

            // Counts CATPROC rows that either already have a prv_version and equal the instance
            // version, or differ from the instance version. For example, a row equal to the
            // instance version with no prv_version counts 0, and the container is kept.
            String queryResult = sql.simpleQueryNoError(container.getName(),
                    "SELECT COUNT(*) FROM sys.registry$ sysRegTable" +
                            " WHERE (sysRegTable.prv_version is NOT null AND cid='CATPROC' AND " + fullOrNot + "=(SELECT " + fullOrNot + " FROM sys.v$instance))" +
                            " OR (sysRegTable." + fullOrNot + " NOT in (SELECT " + fullOrNot + " FROM  sys.v$instance) AND cid='CATPROC');");

            try {
                // A null or non-numeric result raises NumberFormatException, because
                // Integer.parseInt rejects both, and is turned into a ConfigurationError below.
                if (Integer.parseInt(queryResult) == 0) {
                    containers.add(container);
                }
            } catch (NumberFormatException e) {
                String msgparse = lang.txt("UCV_CONTAINER_PARSE_QUERY_ERR", prefix, container);
                logger.errorBoth("UCV_CONTAINER_PARSE_QUERY_ERR", prefix, container);
                throw new ConfigurationError(msgparse, e);
            }
        }
        return containers;
    }

    /**
     * In UPGRADE mode reads the catalog version from dba_registry; in other modes reads the
     * running instance version. From release 18 onward it re-reads the full column, for example
     * replacing "19.0.0.0.0" with the value of version_full. Any bad value gives "N/A".
     */
    public String findDBVersion() {
        String version;

        if (deployMode == DeployMode.UPGRADE) {
            // Each call to invalidVersion logs an error, so a failure here is logged before "N/A"
            // is returned.
            version = sql.simpleQueryNoError("select trim(version) from sys.dba_registry%s where lower(comp_id) = 'catalog';");

            if (invalidVersion(version)) {
                return "N/A";
            }

            if (UpgradeUtilities.cmpVersions(version, Version.V18) >= 0) {
                version = sql.simpleQueryNoError("select trim(version_full) from sys.dba_registry%s where lower(comp_id) = 'catalog';");
            }
        } else {
            version = sql.simpleQueryNoError("select version from sys.v_$instance%s;");
            if (invalidVersion(version)) {
                return "N/A";
            }

            if (UpgradeUtilities.cmpVersions(version, Version.V18) >= 0) {
                version = sql.simpleQueryNoError("select version_full from sys.v_$instance%s;");
            }
        }

        // if full version check return null error; at least mark the version and proceed
        return invalidVersion(version) ? "N/A" : version;
    }

    /**
     * Treats null or any text not matching versionPattern as invalid. It logs the reason every
     * time it is called, so callers that check twice may log twice.
     */
    private boolean invalidVersion(String version) {
        if (version == null) {
            logger.error(lang.entxt("UCV_VERSION_QUERY_ERR", dbName), lang.txt("UCV_VERSION_QUERY_ERR", dbName));
            return true;
        } else {
            Matcher matcher = versionPattern.matcher(version);

            if (!matcher.find()) {
                logger.error(lang.entxt("UCV_VERSION_RESULT_ERR", dbName, version), lang.txt("UCV_VERSION_RESULT_ERR", dbName, version));
                return true;
            }
        }
        return false;
    }
    public DbCpu findCpuInfo(){
        // Both cpu_count and parallel_threads_per_cpu must come back. If either query fails, the
        // method logs and returns null instead of a partial DbCpu.
        String cpu_count = sql.simpleQueryNoError("select value from sys.v_$parameter%s where name='cpu_count';");

        if (cpu_count == null) {
            logger.error(lang.entxt("UCV_COMPATIBLE_QUERY_ERR", dbName), lang.txt("UCV_COMPATIBLE_QUERY_ERR", dbName));
            return null;
        }
        String parallel_threads_per_cpu = sql.simpleQueryNoError("select value from sys.v_$parameter%s where name='parallel_threads_per_cpu';");
        if (parallel_threads_per_cpu == null) {
            logger.error(lang.entxt("UCV_COMPATIBLE_QUERY_ERR", dbName), lang.txt("UCV_COMPATIBLE_QUERY_ERR", dbName));
            return null;
        } else {
            // Both values are parsed as plain integers, for example "8" and "2" give DbCpu(8, 2).
            return new DbCpu(Integer.parseInt(cpu_count),Integer.parseInt(parallel_threads_per_cpu));
        }
    }
    public String findDBCompatible() {
        // Returns null when the compatible parameter cannot be read or does not look like a
        // version. For example, "19.0.0" passes and "19c" fails.
        String compatible = sql.simpleQueryNoError("select value from sys.v_$parameter%s where name='compatible';");

        if (compatible == null) {
            logger.error(lang.entxt("UCV_COMPATIBLE_QUERY_ERR", dbName), lang.txt("UCV_COMPATIBLE_QUERY_ERR", dbName));
            return null;
        } else {
            Matcher matcher = versionPattern.matcher(compatible);

            if (!matcher.find()) {
                logger.error(lang.entxt("UCV_COMPATIBLE_RESULT_ERR", dbName, compatible), lang.txt("UCV_COMPATIBLE_RESULT_ERR", dbName, compatible));
                return null;
            }
        }
        return compatible;
    }

    public String findTraceDir() {
        // Finds this host's instance number, then that instance's Diag Trace directory. It returns
        // "N/A" with a warning when there is no instance number, no directory row, or a directory
        // missing on the local file system.
        logger.info(lang.entxt("START"));
        String instId = findInstanceNumber();

        if (instId == null) {
            logger.warnBoth("UCV_DIAG_TRACE_QUERY_ERR", dbName);
            return "N/A";
        }

        // The instance number text is placed straight into the SQL as the inst_id value.
        String traceQuery = "SELECT distinct(value) FROM sys.gv_$diag_info%s WHERE name = 'Diag Trace' AND inst_id = " + instId + ";";
        String dbTraceDir = sql.simpleQueryNoError(traceQuery);

        logger.info(lang.entxt("LOG_ONE_VALUE", dbTraceDir));

        if (dbTraceDir == null) {
            logger.warnBoth("UCV_DIAG_TRACE_QUERY_ERR", dbName);
            return "N/A";
        }

        Path traceDir = Paths.get(dbTraceDir);
        // Checked on the machine running this code, so a path visible only on another cluster node
        // is reported as missing.
        if (!Files.exists(traceDir)) {
            logger.warnBoth("UCV_DIAG_TRACE_FILE_ERR", dbTraceDir, dbName);
            return "N/A";
        }

        // STOP is logged only on the success path; each "N/A" return leaves the method before it.
        logger.info(lang.entxt("STOP"));
        return dbTraceDir;
    }

    public String findCDBValue(String version) {
        int val = UpgradeUtilities.cmpVersions(version, Version.V11204);

        if ((val < 0) || (val == 0)) {
            return "NO";
        } else {
            // Returns the CDB column as read, for example "YES" or "NO", or null when it is
            // missing or is neither word.
            String isCDB = sql.simpleQueryNoError("select CDB from sys.v_$database%s;");
            if (isCDB == null) {
                logger.error(lang.entxt("UCV_CDB_QUERY_ERR", dbName), lang.txt("UCV_CDB_QUERY_ERR", dbName));
                return null;
            }
            Matcher matcher = yesNo.matcher(isCDB);

            if (!matcher.find()) {
                logger.error(lang.entxt("UCV_CDB_RESULT_ERR", dbName, isCDB), lang.txt("UCV_CDB_RESULT_ERR", dbName, isCDB));
                return null;
            }
            return isCDB;
        }
    }

    /**
     * Called only from the constructor and only when the database is up. A failed query is logged
     * and becomes "N/A" instead of throwing.
     */
    private String initializeDbUniqueName() {
        String result = sql.simpleQueryNoError("select db_unique_name from sys.v_$database%s;");
        if (result == null) {
            logger.errorBoth("UCV_DBNAME_QUERY_ERR", oracleHome, oracleSid);
            return "N/A";
        }
        return result;
    }

    /**
     * Treats the database as having a standby when the Data Guard broker parameter is TRUE in any
     * case. Otherwise it checks for at least one VALID archive destination targeting a standby. A
     * failed query at either step gives false.
     */
    public boolean isStandby() {
        String sqlQueryBroker = "select value from sys.v_$parameter2%s where name='dg_broker_start';";
        String resultBroker = sql.simpleQueryNoError(sqlQueryBroker);

        if (resultBroker == null) {
            logger.error(lang.entxt("UCV_DBNAME_QUERY_ERR", oracleHome, oracleSid), lang.txt("UCV_DBNAME_QUERY_ERR", oracleHome, oracleSid));
            return false;
        }

        if (resultBroker.equalsIgnoreCase("TRUE")) {
        	return true;
        }

        String sqlQueryDest = "select count(DEST_NAME) from sys.v_$archive_dest%s where status = 'VALID' and target = 'STANDBY';";

        String resultDest = sql.simpleQueryNoError(sqlQueryDest);


        if (resultDest == null) {
            logger.error(lang.entxt("UCV_DBNAME_QUERY_ERR", oracleHome, oracleSid), lang.txt("UCV_DBNAME_QUERY_ERR", oracleHome, oracleSid));
            return false;
        }

        // A count of "0" means no standby destination; any other text, such as "2", counts as
        // having one.
        return !resultDest.equals("0");
    }

    /**
     * Returns null when the instance name cannot be read or fails instanceNamePattern, logging
     * which of the two happened.
     */
    public String findInstanceName() {
        String instanceName = getInstance();

        if (instanceName == null) {
            logger.error(lang.entxt("UCV_INSTANCE_QUERY_ERR", dbName), lang.txt("UCV_INSTANCE_QUERY_ERR", dbName));
            return null;
        }
        Matcher matcher = instanceNamePattern.matcher(instanceName);

        if (!matcher.find()) {
            logger.error(lang.entxt("UCV_INSTANCE_RESULT_ERR", dbName, instanceName), lang.txt("UCV_INSTANCE_RESULT_ERR", dbName, instanceName));
            return null;
        }
        return instanceName;
    }

    /**
     * Returns the raw query result, null included, with no validation.
     */
    public String getInstance() {
        return sql.simpleQueryNoError("select instance_name from sys.v_$instance%s;");
    }

    /**
     * Returns an empty multimap for upgrade runs without touching the database. Otherwise it
     * collects patches from the root first, when isCDB is set, and then from each given container.
     * For example, PDB1 and PDB2 in a CDB give the targets CDB$ROOT, PDB1 and PDB2.
     */
    public Multimap<String, PatchRecord> findPatchInfo(List<Container> containers, boolean isCDB, String version, boolean isUpgrade) {
        logger.info(lang.entxt("UCV_M4", oracleSid, isCDB, isUpgrade));
        if (isUpgrade) {
            logger.info(lang.entxt("UCV_M3", oracleSid));
            return MultimapLinkedList.create();
        }

        List<String> targets = new ArrayList<>();
        if (isCDB) {
            targets.add("CDB$ROOT");
        }
        targets.addAll(
                containers
                        .stream()
                        .map(Container::getName)
                        .collect(Collectors.toList())
        );

        Multimap<String, PatchRecord> patches = MultimapLinkedList.create();
        for (String target : targets) {
            try {
                logger.info(lang.entxt("UCV_M1", oracleSid, target));
                // Records are stored under the container name, so each target's patches stay
                // grouped.
                patches.putAll(target, findContainerPatches(target, version));
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
                // One failing container discards everything gathered so far and returns null.
                return null;
            }
        }
        logger.info(lang.entxt("UCV_PATCHES_FOUND", patches.size(), oracleSid));
        return patches;
    }

    private List<PatchRecord> findContainerPatches(String conName, String version) throws SQLException {
        // With a database link, the container name is replaced by null for the queries. The
        // records are still tagged with the original name below.
        String usableConName = dbLink == null ? conName : null;
        // Containers that are not OPEN are skipped with an empty list instead of being queried.
        if (getDBStatus(sql.getSql(), usableConName) != DBStatus.OPEN) {
            return Collections.emptyList();
        }

        String query = getPatchQuery(usableConName, version);

        List<String> records = sql.quickSQL(usableConName, query);
        List<PatchRecord> pr = new ArrayList<>();
        for (String line: records) {
            // Each '#'-separated result line is parsed and appended to pr by the shared helper.
            CommonConfigUtils.processPatchRecord(pr, line, logger, conName);
        }

        return pr;
    }

    /**
     * Builds one of three queries by version, each returning time, action, status or series,
     * description and id joined by '#', with NVL putting '0' in place of nulls. Each query keeps
     * successful APPLY rows with no later matching ROLLBACK.
     */
    private String getPatchQuery(String conName, String version) throws SQLException {
        logger.info(lang.entxt("START"));

        String query;

        // From release 18 onward, patches are matched by RU or RUR type and a target_version
        // starting with the shortened version. String.format turns %%s into %s and %%%% into %%,
        // so those markers stay in the returned text.
        if (UpgradeUtilities.cmpVersions(version, Version.V18, 0) >= 0) {
            query = String.format(
                    String.join(
                            Constants.NEW_LINE,
                            "SELECT  NVL(TO_CHAR(action_time, 'DD-MM-YYYY HH24:MI:SS'),'0') ||'#'||",
                            "        NVL(action,'0')||'#'||",
                            "        NVL(status,'0')||'#'||",
                            "        NVL(description,'0')||'#'||",
                            "        NVL(patch_id,0)",
                            "FROM sys.dba_registry_sqlpatch%%s p1",
                            "WHERE action = 'APPLY' AND",
                            "      status = 'SUCCESS' AND",
                            "      patch_type in ('RU', 'RUR') AND",
                            "      target_version like '%s%%%%' AND",
                            "      not exists(SELECT 1",
                            "        FROM sys.dba_registry_sqlpatch%%s p2",
                            "WHERE p1.patch_id = p2.patch_id AND",
                            "      p1.action_time < p2.action_time AND",
                            "      p2.patch_type in ('RU', 'RUR') AND",
                            "      p2.action = 'ROLLBACK' AND",
                            "      p2.status = 'SUCCESS')",
                            "ORDER BY action_time, description;"
                    )
                    , UpgradeUtilities.convert_version_to_n_dots(version, 0)
            );
        } else if (UpgradeUtilities.cmpVersions(version, Version.V12101, 0) >= 0) {  // if >= 12.1.0.1
            boolean hasCol = UpgradeUtilities.cmpVersions(version, Version.V12101) != 0;
            query = String.format(
                    String.join(
                            Constants.NEW_LINE,
                            "SELECT  NVL(TO_CHAR(action_time, 'DD-MM-YYYY HH24:MI:SS'),'0') ||'#'||",
                            "        NVL(action,'0')||'#'||",
                            "        NVL(status,'0')||'#'||",
                            "        NVL(description,'0')||'#'||",
                            "        NVL(patch_id,0)",
                            "FROM sys.dba_registry_sqlpatch%%s p1",
                            "WHERE action = 'APPLY' AND",
                            "      status = 'SUCCESS' AND",
                            "      %s AND",
                            "      description like '%%%%%s%%%%' AND",
                            "      not exists(SELECT 1",
                            "         FROM sys.dba_registry_sqlpatch%%s p2",
                            "         WHERE p1.patch_id = p2.patch_id AND",
                            "               p1.action_time < p2.action_time AND",
                            "               %s AND",
                            "               p2.action = 'ROLLBACK' AND",
                            "               p2.status = 'SUCCESS')",
                            "ORDER BY action_time, description;"
                    )
                    , hasCol ? " bundle_series in ('DBBP', 'DBRU', 'PSU')" : "1=1"
                    , UpgradeUtilities.convert_version_to_n_dots(version, 3)
                    , hasCol ? " p2.bundle_series in ('DBBP','DBRU','PSU')" : "1=1"
            );
        } else {
            String colQuery = String.join(
                    Constants.NEW_LINE,
                    "select count(*) FROM sys.dba_tab_columns%s",
                    "WHERE owner = 'SYS' and",
                    "table_name = 'DBA_REGISTRY_HISTORY' and",
                    "column_name = 'BUNDLE_SERIES';"
            );
            boolean hasCol = sql.simpleQuery(conName, colQuery, true).equals("1");

            query = String.format(
                    String.join(
                            Constants.NEW_LINE,
                            "SELECT  NVL(TO_CHAR(action_time, 'DD-MM-YYYY HH24:MI:SS'),'0') ||'#'||",
                            "        NVL(action,'0')||'#'||",
                            "        NVL(bundle_series,'0')||'#'||",
                            "        NVL(comments,'0')||'#'||",
                            "        NVL(id,0)",
                            "FROM sys.dba_registry_history%%s h1",
                            "WHERE action = 'APPLY' AND",
                            "      %s AND",
                            "      comments like '%%%%%s%%%%' AND",
                            "      not exists(SELECT 1 FROM SYS.DBA_REGISTRY_HISTORY%%s h2",
                            "                 WHERE h1.id = h2.id AND",
                            "                 h1.action_time < h2.action_time AND",
                            "                 %s AND",
                            "                 h2.action = 'ROLLBACK')",
                            "order by action_time, comments;"
                    ),
                    hasCol ? "BUNDLE_SERIES in ('DBBP','DBRU','PSU')" : "1=1",
                    UpgradeUtilities.convert_version_to_n_dots(version, 3),
                    hasCol ? "h2.BUNDLE_SERIES in ('DBBP','DBRU','PSU')" : "1=1"
            );
        }

        logger.info(lang.entxt("STOP"));
        return query;
    }

    /**
     * Trims each comma-separated piece and rejoins the pieces. For example, " pdb1 , pdb2 "
     * becomes "pdb1,pdb2", and an empty input stays empty because the one trailing comma is
     * removed.
     */
    private String cleanPdbList(String rawPdbsIn) {
        StringBuilder sb = new StringBuilder();
        for (String part: rawPdbsIn.split(",")) {
            sb.append(part.trim()).append(",");
        }
        return sb.deleteCharAt(sb.length() - 1).toString();
    }


    public List<Container> generateInclusionList(String rawPdbsIn, String version, ConfigParameter listType, boolean isPreupgrade) {
        // Returns the containers to work on, morphing sql onto them, or null when the container
        // query fails or the list is invalid. "N/A", "*" or an empty list selects every container.
        logger.info(lang.entxt("UCM_10", oracleSid));

        List<Container> allContainersList = getAllContainersList(version);

        if (allContainersList == null) {
            return null;
        }

        logger.debug("Containers found " + allContainersList);

        // With case-insensitive names the list is upper-cased first, so "n/a" also becomes "N/A"
        // and selects every container.
        String rawPdbs = pdbNamesCaseSensitive ? cleanPdbList(rawPdbsIn) : cleanPdbList(rawPdbsIn.toUpperCase());
        List<Container> finalListOfContainers;

        // If its none, empty or '*', run with all containers
        if (rawPdbs.equals("N/A") || rawPdbs.equals("*") || rawPdbs.equals("")) {
            logger.info(lang.entxt("UCM_11", oracleSid));
            sql.morph(allContainersList);
            return allContainersList;
        }

        logger.info(lang.entxt("UCM_15", oracleSid, rawPdbs));

        // The syntax check runs after the special values are handled, so "*" never has to match
        // the pattern.
        if (!pdbListPattern.matcher(rawPdbs).find()) {
            logger.error(lang.entxt("INVALID_VALUE", "pdbs", rawPdbs), lang.txt("INVALID_VALUE", "pdbs", rawPdbs));
            StdUtil.errPrintln(lang.txt("INVALID_VALUE", "pdbs", rawPdbs));
            return null;
        }

        // CDB$ROOT and PDB$SEED may be named without being in the query result. Every other name
        // must match an existing container, compared ignoring case.
        for (String pdb: rawPdbs.split(",")) {
            if (pdb.equals("CDB$ROOT") || pdb.equals("PDB$SEED")) {
                continue;
            }
            if (allContainersList.stream().noneMatch(c -> c.getName().equalsIgnoreCase(pdb))) {
                logger.error(lang.entxt("UCV_INVALID_PDB", pdb, oracleSid), lang.txt("UCV_INVALID_PDB", pdb, oracleSid));
                StdUtil.errPrintln(lang.txt("UCV_INVALID_PDB", pdb, oracleSid));
                return null;
            }
        }

        if (listType == UpgradeConfigParameters.pdbs) { // inclusion list
        	
        	// Preupgrade runs leave PDB$SEED out unless the user listed it; other inclusion runs
        	// always put it first.
        	if (isPreupgrade ) { // For Preupgrade don't add PDB$SEED
        		finalListOfContainers = removeContainersNotInUserList(allContainersList, rawPdbs, false);
        	} else {
        	    finalListOfContainers = removeContainersNotInUserList(allContainersList, rawPdbs, true);
        	}

        } else { // exclusion list
            finalListOfContainers = removeContainersInUserList(allContainersList, rawPdbs);
        }
        sql.morph(finalListOfContainers);
        return finalListOfContainers;
    }

    /**
     * @param containers List of all containers found in the source CDB
     * @param rawPdbs The inclusion list of PDBs
     * @param includePdbSeed Should PDB$SEED be added to the list even when not explicitly included
     * @return A list of containers valid for the inclusion list.
     */
    private List<Container> removeContainersNotInUserList(List<Container> containers, String rawPdbs, boolean includePdbSeed) {
        // Containers are collected in the order of the queried list, not the user's order. A name
        // given twice adds its container twice.
        List<Container> cleanList = new ArrayList<>();
        // Holds indexes into containers, not into cleanList, for the chosen application PDBs that
        // are not application roots.
        List<Integer> tempAppConList = new ArrayList<>();

        // add user defined PDBs
        for (Container container : containers) {
            for (String pdbName : rawPdbs.split(",")) {
                if (pdbName.trim().compareToIgnoreCase(container.getName()) == 0) {
                    cleanList.add(container);
                    if (container.isApplicationPDB() && !container.isApplicationRoot()) {
                        tempAppConList.add(containers.indexOf(container));
                    }
                }
            }
        }
        if (includePdbSeed) {
            // add PDB$SEED
            for (Container container : containers) {
                if (container.getName().compareToIgnoreCase("PDB$SEED") == 0) {
                    // Inserted at position 0, so PDB$SEED precedes every user container.
                    cleanList.add(0, container);
                    break;
                }
            }
        }
        // If the list is not empty
        if (!tempAppConList.isEmpty()) {
            // Pulls in the application root and seed that each chosen application PDB needs but
            // the user did not list.
            addMissingAppContainerPDBs(cleanList, containers, tempAppConList);
        }

        return cleanList;
    }

    /**
     * For each chosen application PDB, it looks in cleanList for its application root, matched by
     * con id, and for its application seed, matched by sharing that root's con id. Any missing one
     * is copied from containers into cleanList at the PDB's position.
     */
    protected static void addMissingAppContainerPDBs(List<Container> cleanList, List<Container> containers, List<Integer> tempAppConList) {
        for (Integer indexAppContainer : tempAppConList) {
            // Computed once per PDB. The seed insert and then the root insert both go to this
            // index, giving root, seed, PDB. For example, [PDB$SEED, APP1] becomes [PDB$SEED,
            // APPROOT, APPSEED, APP1].
            int indexAtCL = cleanList.indexOf(containers.get(indexAppContainer));
            boolean isMissingAppConRoot = true;
            boolean isMissingAppConSeed = true;
            for (int index = 0; index < cleanList.size(); index++) {
                if (cleanList.get(index).isApplicationRoot() && cleanList.get(index).getConId() == containers.get(indexAppContainer).getApplicationRootConID().get()) {
                    isMissingAppConRoot = false;
                } else if (cleanList.get(index).isApplicationSeed() && cleanList.get(index).getApplicationRootConID().get().equals(containers.get(indexAppContainer).getApplicationRootConID().get())) {
                    isMissingAppConSeed = false;
                }
                // Stops scanning once both are found.
                if (!isMissingAppConSeed && !isMissingAppConRoot) {
                    break;
                }
            }
            if (isMissingAppConSeed) {
                for (int index = 0; index < containers.size(); index++) {
                    if (containers.get(index).isApplicationSeed() && containers.get(index).getApplicationRootConID().isPresent() &&
                            containers.get(indexAppContainer).getApplicationRootConID().isPresent() &&
                            containers.get(index).getApplicationRootConID().get().equals(containers.get(indexAppContainer).getApplicationRootConID().get())) {
                        cleanList.add(indexAtCL, containers.get(index));
                        // Only the first seed of that root is added.
                        break; }
                }
            }

            if (isMissingAppConRoot) {
                for (int index = 0; index < containers.size(); index++) {
                    if (containers.get(index).isApplicationRoot() && containers.get(indexAppContainer).getApplicationRootConID().isPresent() &&
                            containers.get(index).getConId() == containers.get(indexAppContainer).getApplicationRootConID().get()) {
                        cleanList.add(indexAtCL, containers.get(index));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Copies the list and removes every container named in the exclusion list, ignoring case. For
     * example, [PDB$SEED, PDB1, PDB2] with "PDB1" gives [PDB$SEED, PDB2]. No application root or
     * seed is added back.
     */
    private List<Container> removeContainersInUserList(List<Container> containers, String rawPdbs) {
        List<Container> cleanList = new ArrayList<>(containers);

        for (String pdbName : rawPdbs.split(",")) {
            for (Container container: containers) {
                if (pdbName.trim().compareToIgnoreCase(container.getName()) == 0) {
                    cleanList.remove(container);
                }
            }
        }
        return cleanList;
    }

    private List<Container> getAllContainersList(String version) {
        boolean isPriority;
        String containersQuery;

        if (UpgradeUtilities.cmpVersions(version, Version.V12201) < 0) {
            isPriority = false;
            containersQuery = String.join(
                    Constants.NEW_LINE,
                    "select CON_ID||':_:'||",
                    "DBID||':_:'||",
                    "GUID||':_:'||",
                    "NAME||':_:'||",
                    "'NO:_:'||",
                    "'NO:_:'||",
                    "'NO:_:'||",
                    "'N/A:_:'||",
                    "'NO:_:'||",
                    "'NO:_:'||",
                    "CON_ID",
                    "from sys.v_$containers%s where con_id > 1 order by con_id;"
            );
        } else {
            // See if there are any priorities set. If none, no extra check is desired
            boolean isMounted = dbStatus == DBStatus.MOUNTED;

            // Counts non-null upgrade priorities on containers above con id 2; any nonzero count
            // switches to priority ordering.
            String priorityQuery = "select count(upgrade_priority) from sys.container$ where con_id# > 2;";
            // In MOUNTED status the priority query is skipped and the null result selects plain
            // con_id ordering.
            String priorityResults = isMounted ? null : sql.simpleQueryNoError(priorityQuery);

            if (isMounted) {
                logger.info(lang.entxt("PRIORITY_LIST_IN_MOUNT_STATE", dbName));
            }

            if (priorityResults == null || priorityResults.equals("0")) {
                isPriority = false;
                logger.info(lang.entxt("PRIORITY_LIST_NOT_PRESENT", dbName));
                containersQuery = String.join(
                        Constants.NEW_LINE,
                        "select CON_ID||':_:'||",
                        "DBID||':_:'||",
                        "GUID||':_:'||",
                        "NAME||':_:'||",
                        "APPLICATION_ROOT||':_:'||",
                        "APPLICATION_PDB||':_:'||",
                        "APPLICATION_SEED||':_:'||",
                        "NVL(TO_CHAR(APPLICATION_ROOT_CON_ID),'N/A')||':_:'||",
                        "APPLICATION_ROOT_CLONE||':_:'||",
                        "PROXY_PDB||':_:'||",
                        "CON_ID",
                        "from sys.v$containers where con_id > 1 order by con_id;"
                );
            } else {
                isPriority = true;
                logger.info(lang.entxt("PRIORITY_LIST_PRESENT", dbName));
                // Orders by upgrade_priority and then con_id. The last field is the priority, or
                // the con_id when no priority is set.
                containersQuery = String.join(
                        Constants.NEW_LINE,
                        "select V.CON_ID||':_:'||",
                        "V.DBID||':_:'||",
                        "V.GUID||':_:'||",
                        "V.NAME||':_:'||",
                        "V.APPLICATION_ROOT||':_:'||",
                        "V.APPLICATION_PDB||':_:'||",
                        "V.APPLICATION_SEED||':_:'||",
                        "NVL(TO_CHAR(V.APPLICATION_ROOT_CON_ID),'N/A')||':_:'||",
                        "V.APPLICATION_ROOT_CLONE||':_:'||",
                        "V.PROXY_PDB||':_:'||",
                        "(decode(C.UPGRADE_PRIORITY,NULL,V.CON_ID,C.UPGRADE_PRIORITY))",
                        "from sys.v$containers v, sys.container$ c ",
                        "where v.con_id > 1 and v.con_id = c.con_id# order by c.upgrade_priority, v.con_id;"
                );
            }
        }

        try {
            StringBuilder orderedPdbs = new StringBuilder();
            List<Container> containers = new ArrayList<>();

            // The cast picks the quickSQL overload that takes a container name, with null meaning
            // no specific container.
            List<String> rawLines = sql.quickSQL((String) null, containersQuery, false);
            for (String rawLine: rawLines) {
                // Fields are read by position, so parts[10] is the con id or priority placed last
                // by every query above.
                String[] parts = rawLine.split(":_:");
                String conId = parts[0].trim();
                String dbid = parts[1].trim();
                String guid = parts[2].trim();
                String name = parts[3].trim();

                if (isPriority) {
                    // Used only to log the resulting priority order.
                    orderedPdbs.append(name).append(" ");
                }

                String applicationRoot = parts[4].trim();
                String applicationPDB = parts[5].trim();
                String applicationSeed = parts[6].trim();
                String applicationRootConId = parts[7].trim();
                String applicationRootClone = parts[8].trim();
                String proxyPdb = parts[9].trim();
                String pdbPriorityValue = parts[10].trim();
                Container aContainer = Container.newContainer(conId, dbid, guid, name, applicationRoot.equalsIgnoreCase("YES"), applicationPDB.equalsIgnoreCase("YES"), applicationSeed.equalsIgnoreCase("YES"), applicationRootConId, applicationRootClone.equalsIgnoreCase("YES"), proxyPdb.equalsIgnoreCase("YES"), pdbPriorityValue);
                containers.add(aContainer);
            }

            if (isPriority) {
                logger.info(lang.entxt("PRIORITY_LIST_ORDER", orderedPdbs.toString().trim()));
            }
            return containers;
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            // A failed query is logged and returns null; callers treat null as "no containers
            // available".
            return null;
        }
    }

  public String[] getDatabaseIds() throws SQLException {
        String dbidQuery;

        // Compares the result of findDBVersion, so the version query runs again on every call.
        if (UpgradeUtilities.cmpVersions(findDBVersion(), Version.V121) >= 0) {
            dbidQuery = "select dbid || ':_:' || guid from sys.v_$containers%s;";
        } else {  // older than 12.1
            dbidQuery = "select dbid || ':_:' || 'N/A' from sys.v_$database%s;";
        }

        // The -1 limit keeps trailing empty fields, so an empty guid still yields two elements.
        return sql.simpleQuery(dbidQuery).split(":_:", -1);
    }

    public boolean hasPdb(String pdbName, String version) {
        // Queries the container list afresh on each call and returns false when that query fails.
        // Names compare exactly only when case-sensitive PDB names are enabled.
        List<Container> allContainersList = getAllContainersList(version);
        if (allContainersList == null) {
            return false;
        }
        for (Container pdb: allContainersList) {
            boolean pdbExists;
            if (pdbNamesCaseSensitive) {
                pdbExists = pdb.getName().equals(pdbName);
            } else {
                pdbExists = pdb.getName().equalsIgnoreCase(pdbName);
            }

            if (pdbExists) {
                return true;
            }
        }
        return false;
    }

    public Optional<String> getParameterValue(String param) {
        // The name is upper-cased and matched against upper(name), so "Compatible" finds
        // "compatible". The name is concatenated into the SQL text.
        String paramQuery = "select value from sys.v_$parameter%s where upper(name)='" + param.toUpperCase() + "';";
        String paramValue = sql.simpleQueryNoError(paramQuery);
        return Optional.ofNullable(paramValue);
    }

    private boolean initializeCaseSensitivePdbNames() {
        Optional<String> paramValue = getParameterValue("_pdb_name_case_sensitive");
        // Only the exact text "TRUE" enables case-sensitive matching; "true" or a missing value
        // leaves it disabled.
        boolean pdbNamesCaseSensitive = paramValue.isPresent() && paramValue.get().equals("TRUE");
        if (pdbNamesCaseSensitive) {
            logger.info(lang.entxt("UCV_PDB_CASE_SENSITIVE_ENABLED", oracleSid));
        } else {
            logger.info(lang.entxt("UCV_PDB_CASE_SENSITIVE_DISABLED", oracleSid));
        }
        return pdbNamesCaseSensitive;
    }

    public Optional<DatabaseRole> findDbRole() {
        String dbRoleQuery = "select database_role from sys.v_$database%s;";
        String dbRole = sql.simpleQueryNoError(dbRoleQuery);

        // An empty result comes from a failed query or from a role that DatabaseRole.getRole
        // cannot map.
        return dbRole == null ? Optional.empty() : DatabaseRole.getRole(dbRole);
    }

    public void morphForUnplugRelocate(List<Container> pdbs) {
        // Passes the containers to sql.morph, the same step generateInclusionList applies to its
        // result.
        sql.morph(pdbs);
    }

    /**
     * Knowing the requested input text, the method returns the list of database
     * unique names to check for redo apply
     */
    public List<String> validateEntryForRedoApply(String rawStopRedoApply, DatabaseRole dbRole, String prefix) {
    	
        // "NO" in any case means no redo apply check is needed.
        if (rawStopRedoApply.equalsIgnoreCase("NO")) {
            return Collections.emptyList();
        }

        // "YES" on a physical standby means only this database's unique name. Elsewhere it means
        // every physical standby listed in the Data Guard configuration.
        if (rawStopRedoApply.equalsIgnoreCase("YES")) {
            if (dbRole == DatabaseRole.PHYSICAL_STANDBY) {
                return Collections.singletonList(getDbUniqueName());
            } else {
                return getDatabaseUniqueNamesForStandby(prefix);
            }
        } else {
            // Splits on commas with surrounding spaces removed, so "stby1 , stby2" gives ["stby1",
            // "stby2"].
            String[] dbUniqueNamesInCfg = rawStopRedoApply.split("\\s*,\\s*");
            if (dbRole == DatabaseRole.PHYSICAL_STANDBY) {
                String dbUniqueName = getDbUniqueName();
                // On a standby, every entry must equal its own unique name, ignoring case; each
                // extra entry is listed in the error.
                boolean areThereExtraUniqueNames = Arrays.stream(dbUniqueNamesInCfg)
                        .anyMatch(a -> !a.equalsIgnoreCase(dbUniqueName));
                if (areThereExtraUniqueNames) {
                    String invalidValues = Arrays.stream(dbUniqueNamesInCfg)
                            .filter(a -> !a.equalsIgnoreCase(dbUniqueName))
                            .collect(Collectors.joining(","));
                    throw new ConfigurationError(lang.txt("DG_GET_DB_UNIQUE_NAME_STANDBY_ERROR_EXTRA_ARGUMENTS",
                            UpgradeConfigParameters.stopRedoApply.getName(), invalidValues, prefix));
                }
                return Collections.singletonList(dbUniqueName);
            } else {
                List<String> uniqueNamesForStandby = getDatabaseUniqueNamesForStandby(prefix);
                List<String> uniqueNamesForStandbyLower = uniqueNamesForStandby.stream()
                        .map(String::toLowerCase)
                        .collect(Collectors.toList());

                // On other roles, every entry must be a configured standby name, ignoring case.
                // For example, known [STBY1] and input "stby1,stby9" fails, naming "stby9".
                boolean uniqueNameValidation = Arrays
                        .stream(dbUniqueNamesInCfg)
                        .map(String::toLowerCase)
                        .allMatch(uniqueNamesForStandbyLower::contains);
                if (!uniqueNameValidation) {
                    String invalidValues = Arrays.stream(dbUniqueNamesInCfg)
                            .map(String::toLowerCase)
                            .filter(a -> !uniqueNamesForStandbyLower.contains(a))
                            .collect(Collectors.joining(","));
                    throw new ConfigurationError(lang.txt("DG_GET_DB_UNIQUE_NAME_STANDBY_ERROR_IN_ARGUMENT",
                            invalidValues, prefix));
                }
                // Returns the names as written in the configuration, not as the database stores
                // them.
                return Arrays.asList(dbUniqueNamesInCfg);
            }
        }
    }

    /**
     * Never returns an empty list: a query failure and an empty result both throw
     * ConfigurationError.
     */
    public List<String> getDatabaseUniqueNamesForStandby(String prefix) {
        logger.info(lang.txt("DG_GET_DB_UNIQUE_NAME_STANDBY_FOR_STANDBY", prefix));
        String sqlUniqueName = "SELECT db_unique_name FROM v$dataguard_config WHERE dest_role LIKE 'PHYSICAL STANDBY';";
        List<String> resultList;
        try {
            resultList = sql.quickSQL((String) null, sqlUniqueName);
        } catch (SQLException e) {
            throw new ConfigurationError(lang.txt("DG_GET_DB_UNIQUE_NAME_ERROR_STANDBY", prefix));
        }

        if (resultList.isEmpty()) {
            throw new ConfigurationError(lang.txt("DG_GET_DB_UNIQUE_NAME_STANDBY_EMPTY_RESULT", prefix));
        }
        logger.info(lang.txt("DG_DB_UNIQUE_NAME_STANDBY", resultList.toString(), prefix));
        return resultList;
    }

    public boolean isBrokerEnabled(String prefix) {

        logger.info(lang.txt("DG_BROKER_ENABLE", prefix));

        String sqlQueryBroker = "SELECT value FROM sys.v$parameter2 WHERE name='dg_broker_start';";
        String result = sql.simpleQueryNoError(sqlQueryBroker);

        // A missing or empty parameter value is treated as a configuration error, not as
        // "disabled".
        if (result == null || result.isEmpty()) {
            logger.error(lang.txt("DG_BROKER_ENABLE_QUERY_NULL", prefix));
            throw new ConfigurationError(lang.txt("DG_BROKER_ENABLE_QUERY_NULL", prefix));
        }

        logger.info(lang.txt("DG_BROKER_ENABLE_QUERY_RESULT", result, prefix));
        // A case-sensitive substring test, so "TRUE" counts and "true" does not, unlike the
        // case-insensitive test in isStandby.
        return result.contains("TRUE");
    }

    /**
     * Is PDB requires NonCDBToPDB in the PDB/non-CDB
     * usually right after plugging them.
     */
    public boolean isNonCdbToPdbRequired(String conName, String prefix) throws SQLException {
        logger.info(lang.txt("PDBUPG_NONCDBTOPDB_REQUIRED_QUERY", conName));

        // Looks for a PENDING plug-in violation on this container with the non-CDB to PDB cause
        // text. The container name is placed inside quotes in the SQL.
        String query = "select cause, name, message, status from sys.pdb_plug_in_violations where status='PENDING' and NAME='" + conName + "' and cause='" + PluginViolation.PluginCause.NONCDB_TO_PDB.getCauseText() + "';";
        String result = sql.simpleQuery(query);
        // Any non-null result, whatever its content, counts as requiring the conversion.
        if (result == null) {
            logger.info(lang.txt("PDBUPG_NONCDBTOPDB_REQUIRED_QUERY_RESULT_NULL", conName, prefix));
            return false;
        }

        logger.info(lang.txt("PDBUPG_NONCDBTOPDB_REQUIRED_QUERY_RESULT", conName, prefix));
        return true;
    }


    public boolean verifyDataGuardConfiguration(String prefix, String version) {
        logger.info(lang.txt("DG_CONFIGURATION", prefix));
        if (UpgradeUtilities.cmpVersions(version, Version.V11204) != 1) {
            logger.info(lang.txt("DG_CONFIGURATION_V11204", version, prefix));
            return false;
        }

        String sqlQueryBroker = "SELECT count(1) FROM v$dataguard_config;";
        String result = sql.simpleQueryNoError(sqlQueryBroker);

        try {
            // An empty or missing count is raised here as ConfigurationError. It is not caught by
            // the NumberFormatException handler, so it passes out unchanged.
            if (result == null || result.isEmpty()) {
                String errorDetail = lang.txt("DG_CONFIGURATION_QUERY_NULL", prefix);
                logger.error(errorDetail);
                throw new ConfigurationError(errorDetail);
            }
            // Any positive row count in v$dataguard_config counts as a configuration; non-numeric
            // text lands in the catch below.
            boolean isValid = Integer.parseInt(result) > 0;
            logger.info(lang.txt("DG_CONFIGURATION_RESULT", isValid, prefix));
            return isValid;
        } catch (NumberFormatException e) {
            String errorDetail = lang.txt("DG_CONFIGURATION_QUERY_PARSING_ERROR", result, prefix);
            logger.error(errorDetail);
            throw new ConfigurationError(errorDetail);
        }
    }


    /**
     * Checks to see if the database status is "READ ONLY WITH APPLY"
     * which means the db is an Active Data Guard db.
     *
     * @param oracleSid SID of the db for logging purposes
     * @param prefix used to generate message id
     * @return true when the open mode is read only with apply
     */
    public boolean verifyDataGuardOnActiveDataGuard(String oracleSid, String prefix) {
        logger.info(lang.entxt("DG_ACTIVE_DATA_GUARD_VALIDATION", oracleSid, prefix));

        // gets the db open mode status
        DBOpenMode openMode = CommonDatabase.useCustomDB(sql.getSql(), logger).queryDbOpenMode().orElse(null);

        // An unreadable open mode is treated as a configuration error rather than as "not Active
        // Data Guard".
        if (openMode == null) {
            String errorDetail = lang.txt("DG_ACTIVE_DATA_GUARD_VALIDATION_EMPTY", oracleSid, prefix);
            logger.error(errorDetail);
            throw new ConfigurationError(errorDetail);
        }

        logger.infoBoth("DG_ACTIVE_DG_VALIDATION_OPEN_MODE", oracleSid, openMode.getColumnVal(), prefix);
        return openMode.isReadOnlyWithApply(); // when open mode is read-only with apply, true is the result
    }

    public String findInstanceNumber() {
        // The local host name is upper-cased and looked for inside each upper-cased host_name with
        // INSTR, so a host name contained in a longer value also matches.
        String host = HWUtils.osHostname(logger);
        String hostName = host.toUpperCase();

        String instIdQuery = "SELECT instance_number FROM sys.gv_$instance%s WHERE INSTR((UPPER(host_name)), '" + hostName + "'" + ") > 0" + ";";

        String instId = sql.simpleQueryNoError(instIdQuery);

        // The number is returned as text, or null when the query fails; findTraceDir treats null
        // as "no trace directory".
        logger.info(lang.entxt("LOG_ONE_VALUE", instId));
        return instId;
    }

    /**
     * Compares each PDB's catalog version with the given version, both shortened to zero dots by
     * convert_version_to_n_dots. Matches mean patching, and differences mean upgrade. A mix
     * returns empty at once; otherwise it returns true for all patching and false for all upgrade
     * or for an empty list.
     */
    public Optional<Boolean> isPDBUpgradePatching(List<Container> pdbs, String version) {
        boolean isPatching = false;
        boolean isUpgrade = false;
        for(Container pdb : pdbs) {
            String pdbVersion = sql.simpleQueryNoError(pdb.getName(), "select trim(nvl(version_full, version)) from sys.registry$ where lower(cid) = 'catalog';");
            logger.info(lang.entxt("LOG_TWO_VALUES",pdb.getName(), pdbVersion));
            if (UpgradeUtilities.convert_version_to_n_dots(version, 0).equalsIgnoreCase(UpgradeUtilities.convert_version_to_n_dots(pdbVersion, 0))){
                isPatching = true;
            } else {
                isUpgrade = true;
            }
            if (isPatching && isUpgrade) {
                return Optional.empty();
            }
        }
        return Optional.of(isPatching);
    }

}
