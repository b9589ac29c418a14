/*
 * Stops Data Guard redo apply as a drain step and checks that it worked. It finds the standbys
 * with redo apply on, stops redo apply, then finds them again and throws UPG2000 if any remain.
 * Detection counts MRP processes on the source database or runs one DGMGRL SHOW DATABASE per
 * configured name. Stopping issues one SQL cancel or one DGMGRL EDIT per standby. The broker stop
 * path iterates the list kept by the latest detection, so detection must run first.
 */
package oracle.upgrade.autoupgrade.drain;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG2000;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class StopRedoApply extends BackBone implements DrainStep {

    private final UpgradeConfig uc;
    private final UpgLogger drainLogger;
    private final Language lang = Language.getInstance();
    private final ExecuteSql sql;
    private final ExecutionEnv env;
    /**
     * Set just before each UPG2000 this class throws, so getErrorMessage reports the last failure;
     * it stays null on success.
     */
    private String errorMessage;
    private final int jobId;
    /**
     * Written by every call to getStandbysWithRedoApplyEnabled and read by the broker branch of
     * stopRedoApply.
     */
    private List<String> standbyWithRedoApplyEnabled;

    public StopRedoApply(UpgradeConfig uc, UpgLogger drainLogger, int jobId) {
        super(jobId);
        this.jobId = jobId;
        this.uc = uc;
        this.drainLogger = drainLogger;
        // One SQL runner on the source side serves all queries, and its execution environment is
        // reused for every DGMGRL call.
        sql = ExecuteSql.execFromSource(drainLogger, this.uc);
        env = sql.getEnv();
    }

    @Override
    public void executeStep() throws AutoUpgException {
        drainLogger.info(lang.entxt("DG_STOP_REDO_APPLY_EXECUTION", jobId));
        // An empty list means redo apply is already off, so the step ends without stopping
        // anything.
        List<String> isRedoApplyOn = getStandbysWithRedoApplyEnabled();

        if (isRedoApplyOn.isEmpty()) {
            drainLogger.info(lang.entxt("DG_STOP_REDO_APPLY_DISABLE", jobId));
            return;
        }

        stopRedoApply();

        // Detecting again also refreshes the shared field; any standby still listed means the stop
        // did not take effect, and the step fails.
        List<String> isRedoApplyOnAfterStoppingIt = getStandbysWithRedoApplyEnabled();

        if (!isRedoApplyOnAfterStoppingIt.isEmpty()) {
            errorMessage = lang.txt("DG_STOP_REDO_APPLY_FAILED");
            drainLogger.error(errorMessage);
            throw new UPG2000(errorMessage);
        }

        drainLogger.info(lang.entxt("DG_STOP_REDO_APPLY_SUCCEEDED", jobId));
        drainLogger.info(lang.entxt("DG_STOP_REDO_APPLY_EXECUTION_END", jobId));

    }

    private List<String> getStandbysWithRedoApplyEnabled() throws UPG2000 {
        drainLogger.info(lang.entxt("DG_STOP_REDO_APPLY_STANDBYS", jobId));

        // The deploy mode picks the detection method, while stopRedoApply chooses its method from
        // isBrokerEnabled, a separate setting.
        if (uc.getWorkOption().isStandbyDeploy()) {
            standbyWithRedoApplyEnabled = getStandbyDatabasesWithRedoProcesses();
        } else {
            standbyWithRedoApplyEnabled = getStandbysWithRedoApplyThroughBroker();
        }

        if (!standbyWithRedoApplyEnabled.isEmpty()) {
            drainLogger.info(lang.entxt("DG_STOP_REDO_APPLY_ENABLE", standbyWithRedoApplyEnabled, jobId));
        }
        return standbyWithRedoApplyEnabled;

    }

    private List<String> getStandbyDatabasesWithRedoProcesses() throws UPG2000 {
        drainLogger.info(lang.entxt("DG_STOP_REDO_APPLY_STATUS_QUERY_PROCESSES", jobId));

        // Counts managed recovery processes on the connected database rather than checking each
        // standby by name.
        String sqlQueryDefer = "SELECT count(*) FROM sys.v$managed_standby "
                + "WHERE process LIKE 'MRP%';";

        String numberOfProcessesString;

        try {
            numberOfProcessesString = sql.simpleQuery(sqlQueryDefer);

            int numberOfProcessesInt = Integer.parseInt(numberOfProcessesString);

            // Any running MRP process makes the whole configured list count as enabled: a count of
            // 2 returns every name from getStopRedoApply, and a count of 0 returns an empty list.
            if (numberOfProcessesInt > 0) {
                return uc.getStopRedoApply();
            }
            return Collections.emptyList();

        } catch (SQLException e) {
            errorMessage = lang.txt("DG_STOP_REDO_APPLY_PROCESS_ERROR", jobId);
            drainLogger.error(errorMessage);
            throw new UPG2000(errorMessage);
        }
    }

    List<String> getStandbysWithRedoApplyThroughBroker() throws UPG2000 {
        drainLogger.info(lang.entxt("DG_STOP_REDO_APPLY_STATUS_THROUGH_BROKER", jobId));

        List<String> standbysWithRedoApplyEnable = new ArrayList<>();

        String showCommand = "SHOW DATABASE ";
        final String APPLY_ON = "APPLY-ON";

        //loop through all databases.
        List<String> uniqueNamesList = uc.getStopRedoApply();
        // Each configured unique name costs one DGMGRL call, and a null output aborts the whole
        // scan through getStatusFromBroker.
        for (String uniqueName : uniqueNamesList) {
            String showCommandUniqueName = showCommand + uniqueName;
            String output = getStatusFromBroker(showCommandUniqueName);

            // This is a plain substring match: a name is counted when APPLY-ON appears anywhere in
            // its SHOW DATABASE output.
            if (output.contains(APPLY_ON)) {
                standbysWithRedoApplyEnable.add(uniqueName);
            }
        }
        return standbysWithRedoApplyEnable;
    }

    private void stopRedoApply() throws UPG2000 {

        // Without the broker, one SQL cancel is issued on the connected database, however many
        // standbys were detected.
        if (!uc.isBrokerEnabled()) {
            drainLogger.info(lang.entxt("DG_STOP_REDO_APPLY_CANCEL", jobId));

            String sqlQueryCancel = "ALTER DATABASE RECOVER MANAGED STANDBY DATABASE CANCEL;";
            try {
                sql.quickSQL(sqlQueryCancel);
                drainLogger.info(lang.entxt("DG_STOP_REDO_APPLY_CANCEL_COMPLETED", jobId));
                return;
            } catch (SQLException e) {
                errorMessage = lang.txt("DG_STOP_REDO_APPLY_CANCEL_ERROR");
                drainLogger.error(errorMessage);
                throw new UPG2000(e, errorMessage);
            }
        }

        drainLogger.info(lang.entxt("DG_STOP_REDO_APPLY_WITH_BROKER", standbyWithRedoApplyEnabled, jobId));

        // Standbys are switched off one at a time in list order; the first failed command throws,
        // so earlier ones stay stopped and later ones are not tried.
        for (String dbUniqueName : standbyWithRedoApplyEnabled) {
            List<String> command = Collections.singletonList("EDIT DATABASE " + dbUniqueName + " SET STATE='APPLY-OFF';");
            boolean isExecutionSuccessful = DrainUtils.executeDGMGRLCommands(env, command, drainLogger, jobId);
            if (!isExecutionSuccessful) {
                errorMessage = lang.txt("DG_STOP_REDO_APPLY_ERROR", dbUniqueName, jobId);
                drainLogger.error(errorMessage);
                throw new UPG2000(errorMessage);
            }
            drainLogger.info(lang.entxt("DG_STOP_REDO_APPLY_WITH_BROKER_STBY", dbUniqueName, jobId));
        }

    }

    public String getStatusFromBroker(String command) throws UPG2000 {

        String output = DrainUtils.executeDGMGRLWithOutput(env, command, drainLogger, jobId);

        // Null DGMGRL output is treated as a failure, so callers always receive a non-null string.
        if (output == null) {
            errorMessage = lang.txt("DG_STOP_REDO_APPLY_STATUS_DGMGRL_NULL");
            drainLogger.error(errorMessage);
            throw new UPG2000(errorMessage);
        }
        return output;
    }

    // BASIC GETTERS
    @Override
    public String getMessage() {
        return lang.txt("DG_STOP_REDO_APPLY");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.ofNullable(errorMessage);
    }
}
