/*
 * Stops redo shipping from the primary to its standby destinations as one drain step, then
 * confirms that shipping really stopped. executeStep first resolves the primary unique name, which
 * the broker calls need, and checks shipping either by counting valid standby destinations in SQL
 * or by reading broker output. It then defers shipping through the broker or through the
 * LOG_ARCHIVE_DEST_STATE parameters. Each path also writes the change into the during-upgrade and
 * after-upgrade temporary pfiles and saves a file in the temp directory with the commands to undo
 * it. A second check that still finds shipping on raises UPG1711, and errorMessage keeps the text
 * that getErrorMessage later reports.
 */
package oracle.upgrade.autoupgrade.drain;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.io.pfile.PFileManager;
import oracle.commonx.io.pfile.PFileScope;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1711;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This class defer the archives on the standby.
 */
public class DeferStandby extends BackBone implements DrainStep {

    private final UpgradeConfig upgcfg;
    private final UpgLogger drainLogger;
    private final Language lang = Language.getInstance();
    /**
     * Built from the source database settings in the constructor; every SQL query and ALTER SYSTEM
     * in this step runs through it.
     */
    private final ExecuteSql sql;
    /**
     * Execution environment taken from the SQL helper, so the DGMGRL commands run against the same
     * source environment as the SQL.
     */
    private final ExecutionEnv env;
    /**
     * Set just before most UPG1711 throws and stays null on success, so getErrorMessage returns
     * empty after a clean run.
     */
    private String errorMessage;
    private final int jobId;
    /**
     * Filled at the start of executeStep; the broker SHOW and EDIT commands and the undo file text
     * all read it, so they must not run before executeStep sets it.
     */
    private String primaryDbUniqueName;

    /**
     * Default constructor.
     *
     * @param upgcfg      upgrade config
     * @param drainLogger drain logger
     * @param jobId       job id
     */
    DeferStandby(UpgradeConfig upgcfg, UpgLogger drainLogger, int jobId) {
        super(jobId);
        this.jobId = jobId;
        this.upgcfg = upgcfg;
        this.drainLogger = drainLogger;
        // The SQL helper must exist before env is read from it on the next line.
        sql = ExecuteSql.execFromSource(drainLogger, upgcfg);
        env = sql.getEnv();
    }

    @Override
    public void executeStep() throws AutoUpgException {
        drainLogger.info(lang.entxt("DG_DEFER_STANDBY_JOB", this.jobId));
        // Resolved first because the status check below may already issue "SHOW DATABASE" with
        // this name.
        this.primaryDbUniqueName = getPrimaryDatabaseUniqueName();
        boolean isLogShippingEnabled = isLogShippingEnabled();
        // Nothing to defer when no standby receives redo, so the step ends without touching pfiles
        // or parameters.
        if (!isLogShippingEnabled) {
            drainLogger.info(lang.entxt("DG_DEFER_STANDBY_VALIDATION_DISABLED", this.jobId));
            return;
        }

        deferLogShipping();

        // Re-reads the status with the same method, so the check method matches the one used
        // before deferring even if the defer path was different.
        boolean isLogShippingEnabledAfterDisablingIt = isLogShippingEnabled();
        if (isLogShippingEnabledAfterDisablingIt) {
            errorMessage = lang.txt("DG_DEFER_STANDBY_VALIDATION_FAILED");
            drainLogger.error(errorMessage);
            throw new UPG1711(errorMessage);
        }
        drainLogger.info(lang.entxt("DG_DEFER_STANDBY_JOB_END", this.jobId));
    }

    /**
     * Check to see if log shipping is enabled for all the standbys.
     *
     * @return true if log shipping is still enabled. False otherwise.
     * @throws UPG1711 message.
     */
    boolean isLogShippingEnabled() throws UPG1711 {
        drainLogger.info(lang.entxt("DG_DEFER_STANDBY_STATUS", this.jobId));
        boolean isLogShippingEnabled;
        // The check method depends on the standby-deploy flag, while deferLogShipping picks its
        // path from the broker-enabled flag, so the two choices are made separately.
        if (!upgcfg.getWorkOption().isStandbyDeploy()) {
            isLogShippingEnabled = isLogShippingEnableByQuery();
        } else {
            isLogShippingEnabled = isLogShippingEnableByBroker();
        }
        drainLogger.info(lang.entxt("DG_DEFER_STANDBY_STATUS_RESULT", isLogShippingEnabled, jobId));
        return isLogShippingEnabled;
    }

    /**
     * Check to see if log shipping is enabled by query on the DB.
     *
     * @return true if log shipping is enabled.
     * @throws UPG1711 message.
     */
    private boolean isLogShippingEnableByQuery() throws UPG1711 {
        drainLogger.info(lang.entxt("DG_DEFER_STANDBY_STATUS_BY_QUERY", this.jobId));
        // Counts the destinations that are VALID and target a STANDBY; a result such as "2" parses
        // to 2 and gives true, while "0" gives false.
        String sqlQueryDefer = "SELECT count(*) FROM sys.v$archive_dest" +
                " WHERE status = 'VALID' AND target = 'STANDBY';";

        try {
            String queryResult = sql.simpleQuery(sqlQueryDefer);
            int queryResultInt = Integer.parseInt(queryResult);
            return queryResultInt > 0;
        } catch (SQLException e) {
            errorMessage = lang.txt("DG_DEFER_STANDBY_STATUS_BY_QUERY_ERROR", this.jobId);
            drainLogger.error(errorMessage);
            throw new UPG1711(errorMessage);
        }
    }


    /**
     * Check to see if log shipping is enabled by executing a dgmgtl command.
     *
     * @return true if transport is enabled.
     * @throws UPG1711 message.
     */
    private boolean isLogShippingEnableByBroker() throws UPG1711 {
        drainLogger.info(lang.entxt("DG_DEFER_STANDBY_STATUS_BY_BROKER", jobId));
        String output = getStatusFromBroker();
        String TRANSPORT_ON = "TRANSPORT-ON";
        // A plain substring match on the SHOW DATABASE output: any occurrence of TRANSPORT-ON
        // counts as enabled.
        return output.contains(TRANSPORT_ON);
    }


    private void deferLogShipping() throws UPG1711 {
        if (upgcfg.isBrokerEnabled()) {
            deferThroughBroker();
        } else {
            deferLogging();
        }
    }

    /**
     * Modify the temporary spfiles not the spfiles to defer the redo transport from the primary.
     *
     * @throws UPG1711 message
     */
    private void modifyTempSpfiles() throws UPG1711 {
        drainLogger.info(lang.entxt("DG_DEFER_STANDBY_BROKER_MODIFY_SPFILES", jobId));
        List<String> destNameList = getDestNameList();
        for (String result : destNameList) {
            // Only rows naming a LOG_ARCHIVE_DEST_ parameter are mapped; for example,
            // LOG_ARCHIVE_DEST_2 becomes LOG_ARCHIVE_DEST_STATE_2, which is set to defer in both
            // temporary pfiles.
            if (result.contains("LOG_ARCHIVE_DEST_")) {
                //find the LOG_ARCHIVE_DEST_STATE_X
                String destState = result.replaceAll("LOG_ARCHIVE_DEST_", "LOG_ARCHIVE_DEST_STATE_");
                updateSpfile(destState, "defer");

            }
        }
    }

    /**
     * Disable data guard configuration via dgmgrl.
     *
     * @throws UPG1711 message
     */
    private void disableDataGuardConfiguration() throws UPG1711 {
        drainLogger.info(lang.entxt("DG_DEFER_STANDBY_BROKER_DISABLE_CONFIGURATION", jobId));
        // Fast-start failover is disabled before the configuration itself; both commands go to
        // DGMGRL in one call, and a false result stops the step.
        List<String> commands = Arrays.asList(
                "DISABLE FAST_START FAILOVER",
                "DISABLE CONFIGURATION"
        );
        boolean isExecutionSuccessful = DrainUtils.executeDGMGRLCommands(env, commands, drainLogger, jobId);

        if (!isExecutionSuccessful) {
            errorMessage = lang.txt("DG_DEFER_STANDBY_BROKER_ERROR", jobId);
            drainLogger.error(errorMessage);
            throw new UPG1711(errorMessage);
        }

        // The temporary pfiles get DG_BROKER_START=FALSE first, and then the ALTER SYSTEM below
        // sets it in memory and in the spfile, so the running instance and the upgrade pfiles
        // agree.
        updateSpfile("DG_BROKER_START", "FALSE");

        String sqlQueryDisableDG = "ALTER SYSTEM SET DG_BROKER_START=FALSE scope=both;";
        try {
            sql.quickSQL(sqlQueryDisableDG);
        } catch (SQLException e) {
            errorMessage = lang.txt("DG_DEFER_STANDBY_BROKER_PARAMETER_ERROR", jobId);
            throw new UPG1711(e, errorMessage);
        }

    }

    /**
     * Defer redo transport using the broker.
     *
     * @throws UPG1711 message
     */
    private void deferThroughBroker() throws UPG1711 {
        drainLogger.info(lang.entxt("DG_DEFER_STANDBY_BROKER", jobId));

        //update the during and after upgrade temporary pfiles
        if (UpgradeUtilities.cmpVersions(Version.V12101, upgcfg.getSourceVersion()) > 0) {
            modifyTempSpfiles();
        }

        // Turns off redo transport on the primary through the broker; a failed DGMGRL run ends the
        // step with UPG1711.
        List<String> commands = Collections.singletonList("EDIT DATABASE " + primaryDbUniqueName + " SET STATE=TRANSPORT-OFF");

        boolean isExecutionSuccessful = DrainUtils.executeDGMGRLCommands(env, commands, drainLogger, jobId);

        if (!isExecutionSuccessful) {
            errorMessage = lang.txt("DG_DEFER_STANDBY_BROKER_ERROR", jobId);
            drainLogger.error(errorMessage);
            throw new UPG1711(errorMessage);
        }

        // The same version test as above: for these older sources the whole broker configuration
        // is also disabled after transport is off.
        if (UpgradeUtilities.cmpVersions(Version.V12101, upgcfg.getSourceVersion()) > 0) {
            disableDataGuardConfiguration();
        }

        String fileContent;
        //write the file
        try {
            // The undo file text depends on the version: older sources get the broker re-enable
            // text, newer ones get the text with the TRANSPORT-ON command for the primary.
            if (UpgradeUtilities.cmpVersions(Version.V12101, upgcfg.getSourceVersion()) > 0) {
                fileContent = lang.txt("DG_DEFER_STANDBY_BROKER_FILE_ENABLE",
                    this.primaryDbUniqueName, jobId);
            } else {
                fileContent = lang.txt("DG_DEFER_STANDBY_BROKER_FILE_ENABLE_REDO_TRANSPORT",
                    this.primaryDbUniqueName, jobId, "EDIT DATABASE " + primaryDbUniqueName + " SET STATE=TRANSPORT-ON;");
            }

            Path disableDGBrokerFile = Paths.get(upgcfg.path(UpgradeDirectory.TEMP_DIR.name()), "dg_broker_disable_" + upgcfg.getSID());
            drainLogger.info(lang.txt("DG_DEFER_STANDBY_FILE_DETAIL", disableDGBrokerFile, jobId));

            byte[] strToBytes = fileContent.getBytes();
            Files.write(disableDGBrokerFile, strToBytes);

        } catch (IOException e) {
            // A failed write of the undo file is only logged as a warning; the deferral already
            // applied stays in place and the step goes on.
            drainLogger.warn(lang.txt("DG_DEFER_STANDBY_FILE_ERROR", jobId));
        }
    }


    /**
     * Get the list of DEST_NAME (e.g.: LOG_ARCHIVE_DEST_1) from the v$archive_dest view
     *
     * @return list of destination names
     * @throws UPG1711 message
     */
    private List<String> getDestNameList() throws UPG1711 {
        // Uses the same VALID and STANDBY filter as the count query, so the names returned here
        // match the destinations that made the status check true.
        String sqlQueryDest = "SELECT DEST_NAME FROM sys.v$archive_dest" +
                " WHERE status = 'VALID' AND target = 'STANDBY';";
        List<String> resultsDest;
        try {
            resultsDest = sql.quickSQL(sqlQueryDest);
        } catch (SQLException e) {
            errorMessage = lang.txt("DB_DEFER_STANDBY_DESTINATION_NAME_ERROR", jobId, e.getMessage());
            throw new UPG1711(errorMessage);
        }
        return resultsDest;
    }

    /**
     * Defer the logging when the broker is not set up.
     *
     * @throws UPG1711 message
     */
    private void deferLogging() throws UPG1711 {
        drainLogger.info(lang.entxt("DG_DEFER_STANDBY_NO_BROKER", jobId));

        try {
            //find the states LOG_ARCHIVE_DEST_1, LOG_ARCHIVE_DEST_2, etc.
            List<String> destList = getDestNameList();

            // A null or empty list means no destination to defer, so no parameter is changed and
            // no undo file is written.
            if (destList != null && !destList.isEmpty()) {
                //store the list of destinations for future enabling if rollback
                List<String> deferList = new ArrayList<>();
                // The first entry is a header line, so the list already holds one element before
                // the loop; the file is written whenever destinations were returned, even if none
                // matched the prefix.
                deferList.add(lang.txt("DB_DEFER_STANDBY_NO_BROKER_FILE_CONTENT", this.primaryDbUniqueName, jobId));
                for (String result : destList) {
                    if (result.contains("LOG_ARCHIVE_DEST_")) {
                        //find the LOG_ARCHIVE_DEST_STATE_X
                        String destState = result.replaceAll("LOG_ARCHIVE_DEST_", "LOG_ARCHIVE_DEST_STATE_");

                        //update the during and after upgrade temporary pfiles
                        updateSpfile(destState, "defer");
                        // For each destination the pfiles are changed first and the live parameter
                        // second; the matching enable command is added to the undo list only after
                        // the defer succeeded.
                        String sqlQueryDefer = "alter system set " + destState + "=defer scope=both;";

                        sql.quickSQL(sqlQueryDefer);
                        drainLogger.info(lang.entxt("DB_DEFER_STANDBY_NO_BROKER_LOG_DEFERRED", result, jobId));
                        deferList.add("alter system set " + destState + "=enable scope=both;");
                    }
                }
                if (!deferList.isEmpty()) {
                    Path deferListFile = Paths.get(upgcfg.path(UpgradeDirectory.TEMP_DIR.name()), "defer_logging_list_" + upgcfg.getSID());
                    drainLogger.info(lang.entxt("DG_DEFER_STANDBY_FILE_DETAIL", deferListFile, this.jobId));
                    // Writes each list entry as one line, header first and then one "enable"
                    // command for each deferred destination.
                    Files.write(deferListFile, deferList);
                }
            }
        } catch (SQLException e) {
            // An SQL failure stops the loop at once; destinations deferred before it stay deferred
            // and the undo file is not written.
            errorMessage = lang.txt("DB_DEFER_STANDBY_NO_BROKER_ERROR", jobId, e.getMessage());
            throw new UPG1711(errorMessage);
        } catch (IOException e) {
            drainLogger.warn(lang.txt("DG_DEFER_STANDBY_FILE_ERROR", jobId));
        }
    }

    /**
     * update the temporary pfiles with the given parameter value.
     *
     * @param parameterName  name of the parameter
     * @param parameterValue value to update
     * @throws UPG1711 message
     */
    private void updateSpfile(String parameterName, String parameterValue) throws UPG1711 {
        // Both pfile paths are built from the temp directory and the file name each scope gives
        // for the SID.
        String duringUpgPFile = upgcfg.path(UpgradeDirectory.TEMP_DIR.name())
                + Constants.FILE_SEP + PFileScope.DURING_UPGRADE.getFileName(upgcfg.getSID());
        String afterUpgPFile = upgcfg.path(UpgradeDirectory.TEMP_DIR.name())
                + Constants.FILE_SEP + PFileScope.AFTER_UPGRADE.getFileName(upgcfg.getSID());

        drainLogger.info(lang.entxt("DG_DEFER_STANDBY_UPDATE_SPFILE", parameterName, parameterValue, jobId));

        // Both temporary pfiles must exist; if either is missing, nothing is changed and UPG1711
        // names both paths.
        if (Files.exists(Paths.get(duringUpgPFile)) && Files.exists(Paths.get(afterUpgPFile))) {
            File fDuringUpgPFile = new File(duringUpgPFile);
            File fAfterUpgPFile = new File(afterUpgPFile);

            PFileManager pfDuringUpgPFile = PFileManager.newSmartInstance(fDuringUpgPFile, drainLogger);
            PFileManager pfAfterUpgPFile = PFileManager.newSmartInstance(fAfterUpgPFile, drainLogger);

            try {
                // When the update returns false, the parameter is appended instead; each file is
                // handled on its own in the same way.
                if (!pfDuringUpgPFile.updateParameterValues(parameterName, parameterValue)) {
                    pfDuringUpgPFile.addParameterToPFile(parameterName, parameterValue);
                }
                if (!pfAfterUpgPFile.updateParameterValues(parameterName, parameterValue)) {
                    pfAfterUpgPFile.addParameterToPFile(parameterName, parameterValue);
                }
            } catch (IOException e) {
                errorMessage = lang.txt("DG_DEFER_STANDBY_SPFILE_UPDATE_ERROR", parameterName, parameterValue, jobId);
                throw new UPG1711(errorMessage);
            }
        } else {
            errorMessage = lang.txt("DG_DEFER_STANDBY_SPFILE_NOT_FOUND", duringUpgPFile, afterUpgPFile, jobId);
            throw new UPG1711(errorMessage);
        }
    }

    /**
     * get the primary DB unique name.
     *
     * @return primary DB unique name
     * @throws UPG1711 message
     */
    String getPrimaryDBUQNameHigher11204() throws UPG1711 {
        drainLogger.info(lang.txt("DG_GET_DB_UNIQUE_NAME_PRIMARY", jobId));
        // Reads the unique name of the row whose role is PRIMARY DATABASE; a null or empty result
        // is treated as not found and raises UPG1711.
        String sqlUniqueName = "SELECT db_unique_name FROM sys.v$dataguard_config" +
                " WHERE dest_role = 'PRIMARY DATABASE';";

        String result = sql.simpleQueryNoError(sqlUniqueName);
        if (result == null || result.isEmpty()) {
            String errorDetail = lang.txt("DG_DB_UNIQUE_NAME_PRIMARY_NOT_FOUND", jobId);
            drainLogger.error(errorDetail);
            throw new UPG1711(errorDetail);
        } else {
            drainLogger.info(lang.txt("DG_GET_DB_UNIQUE_NAME_PRIMARY_RESULT", result, jobId));
            return result;
        }
    }

    /**
     * get the db uname primary.
     *
     * @return db unique name primary.
     * @throws UPG1711 message
     */
    String getPrimaryDatabaseUniqueName() throws UPG1711 {
        // Sources that compare at or above V12101 query the database for the name; older ones take
        // the unique name from the upgrade config.
        if (UpgradeUtilities.cmpVersions(Version.V12101, upgcfg.getSourceVersion()) <= 0) {
            //get the DB Name from the database issuing the query
            return getPrimaryDBUQNameHigher11204();
        } else {
            return upgcfg.getDbUniqueName();
        }
    }

    /**
     * Check status one the standby from the broker.
     *
     * @return broker status
     * @throws UPG1711 message
     */
    String getStatusFromBroker() throws UPG1711 {

        String command = "SHOW DATABASE " + primaryDbUniqueName;

        // A null output is treated as a broker failure; any other text, even an empty one, is
        // returned for the caller to search.
        String output = DrainUtils.executeDGMGRLWithOutput(env, command, drainLogger, jobId);

        if (output == null) {
            errorMessage = lang.txt("DG_DEFER_STANDBY_BROKER_ERROR", jobId);
            drainLogger.error(errorMessage);
            throw new UPG1711(errorMessage);
        }

        return output;
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.ofNullable(errorMessage);
    }

    @Override
    public String getMessage() {
        return lang.txt("DG_DEFER_STANDBY");
    }
}
