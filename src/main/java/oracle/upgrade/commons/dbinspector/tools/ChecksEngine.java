/*
 * Extends the common checks engine with upgrade-specific checks against the target CDB: whether it
 * can be reached, its log and flashback modes, and whether its fast recovery area is large enough.
 * Every query on the local target goes through Database.useTargetCDB. A remote target is only
 * probed through a database link from the source. Callers should check targetCdbUnavailable before
 * any recovery-area work, because getTargetRecoveryInfo returns null when the target cannot be
 * used.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.nio.file.Path;
import java.sql.SQLException;

import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.RecoveryInfo;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class ChecksEngine extends CommonChecksEngine<UpgradeConfig, Stage, ContextValues, UpgradeJob> {

    /**
     * Returns the database's log mode; checkTargetMinRecoveryAreaSize compares it with ARCHIVELOG,
     * ignoring case.
     */
    protected final String LOG_MODE_QUERY = "SELECT LOG_MODE from sys.v$database;";
    /**
     * Counts rows whose flashback_on is NO, so a count of "0" means flashback is on.
     */
    protected final String FLASHBACK_ON_QUERY = "SELECT count(*) FROM sys.v$database  WHERE flashback_on = 'NO';";

    private ChecksEngine(SteadyData<UpgradeConfig, Stage> steadyData,
                         UpgradeConfig uc,
                         Stage stage,
                         IDbiUtils<UpgradeConfig, Stage, ContextValues, UpgradeJob> dbiUtils,
                         Path beforeUpgPfile,
                         Path duringUpgPFile,
                         Path afterUpgPFile,
                         Path filesBase,
                         UpgLogger logger) {

        super(steadyData, uc, stage, dbiUtils, beforeUpgPfile, duringUpgPFile, afterUpgPFile, filesBase, logger);
    }

    ChecksEngine(SteadyData<UpgradeConfig, Stage> steadyData,
                 UpgradeConfig uc, Stage stage,
                 IDbiUtils<UpgradeConfig, Stage, ContextValues, UpgradeJob> dbiUtils, UpgLogger logger) {
        super(steadyData, uc, stage, dbiUtils, logger);
    }

    public static ChecksEngine newInstance(UpgradeConfig uc,
                                           SteadyData<UpgradeConfig, Stage> steadyData, Stage stage,
                                           IDbiUtils<UpgradeConfig, Stage, ContextValues, UpgradeJob> dbiUtils,
                                           Path beforeUpgPfile,
                                           Path duringUpgPFile,
                                           Path afterUpgPFile,
                                           Path filesBase,
                                           UpgLogger logger) {
        return new ChecksEngine(steadyData, uc, stage, dbiUtils,
                beforeUpgPfile, duringUpgPFile, afterUpgPFile, filesBase, logger);
    }



    /**
     * A remote target is always reported as unavailable here; isRemoteTargetCDBAvailable handles
     * that case. A target CDB of "N/A", or a missing sql or db handle, also means unavailable.
     * Otherwise only an OPEN status counts as available.
     */
    public boolean targetCdbUnavailable() {
        if (config.isTargetRemote())
            return true;

        if (config.getTargetCdb().equals("N/A") || sql == null || db == null)
            return true;

        Database targetCdb = Database.useTargetCDB(logger, config, stage.name());
        return targetCdb.getDbStatus() != DBStatus.OPEN;
    }

    /**
     * Runs on the source connection and reads the target instance status over the configured
     * database link. A link of "N/A" or a local target gives false.
     */
    public boolean isRemoteTargetCDBAvailable(String conName) {
        if (config.isTargetRemote()) {
            String dbLink4TargetCDBROOT = config.getDBLink4TargetCDBROOT();
            if (dbLink4TargetCDBROOT.equals("N/A"))
                return false;
            ExecuteSql sql = ExecuteSql.execFromSource(logger, config);
            String query = String.format("SELECT STATUS FROM V$INSTANCE@%s;", dbLink4TargetCDBROOT);
            String queryStatus = sql.simpleQueryNoError(conName, query, false);
            DBStatus dbStatus = DBStatus.getStatus(queryStatus);
            return dbStatus == DBStatus.OPEN;
        }

        return false;
    }

    @Override
    public boolean localUndoWillBeEnabledDuringUpgrade(String conName) throws SQLException {
        return super.localUndoWillBeEnabledDuringUpgrade(conName) || config.isEnableLocalUndo();
    }

    /**
     * Builds a separate SteadyData bound to the target CDB's connection at the PRECHECKS stage.
     * loadContext must run before getRecoveryInfo so that the recovery figures are filled in.
     */
    RecoveryInfo getTargetRecoveryInfo() throws CommonException {
        if (targetCdbUnavailable())
            return null;
        SteadyData<UpgradeConfig, Stage> steadyData = SteadyData.newPluginCDBInstance(config, Stage.PRECHECKS, logger,
                Database.useTargetCDB(logger, config, stage.name()).getExecuteSql());
        steadyData.loadContext();
        RecoveryInfo recovery_info = steadyData.getRecoveryInfo();
        return recovery_info;
    }

    ExecuteSql getTargetExecuteSql() {
        Database targetCdb = Database.useTargetCDB(logger, config, stage.name());
        return targetCdb.getExecuteSql();
    }

    /**
     * Any failure, including a missing target connection, is rethrown as SQLException naming
     * CDB$ROOT.
     */
    public String getTargetDbLogMode() throws SQLException {
        try {
            String db_log_mode_result_ = getTargetExecuteSql().simpleQuery(LOG_MODE_QUERY);
            return db_log_mode_result_;
        } catch (Exception e) {
            String conName = "CDB$ROOT";
            throw new SQLException("db log_mode failure on target CDB " + conName, e);

        }
    }

    /**
     * Maps the flashback count to "TRUE" when it is "0" and to "FALSE" for any other value. An
     * empty result list fails at get(0) and is rethrown as SQLException.
     */
    public String getTargetDbFlashBackOn() throws Exception {
        try {
            String flashback_off = getTargetExecuteSql().quickSQL("CDB$ROOT", FLASHBACK_ON_QUERY).get(0);
            String db_flashback_on;
            if (flashback_off.equals("0")) {
                db_flashback_on="TRUE";
            }else {
                db_flashback_on="FALSE";
            }
            return db_flashback_on;
        } catch (Exception e) {
            throw new SQLException("db flashback_on failure on target CDB CDB$ROOT", e);
        }
    }

    /**
     * Returns "FAILURE" when the target is unavailable, and "SUCCESS" when no recovery area is set
     * or the log mode is not ARCHIVELOG. When the size test below fails, it returns a
     * '#'-separated message: recovery modes, log kinds, area name, then limit, used, available and
     * minimum size.
     */
    public String checkTargetMinRecoveryAreaSize(boolean checkUsableSpace) throws Exception {
        String ret = null;
        if (targetCdbUnavailable())
            return "FAILURE";
        RecoveryInfo ri = getTargetRecoveryInfo();
        if (!ri.get_db_fra_set()) {
            return "SUCCESS";
        }
        String db_log_mode = getTargetDbLogMode();
        if (db_log_mode.equalsIgnoreCase("ARCHIVELOG")) {
            String db_recovery_modes = "archivelog mode";
            String db_recovery_logs;
            // Without flashback, an area that does not hold archived logs gets an empty log label.
            if (ri.get_is_archivelog_in_fra())
                db_recovery_logs = "archived logs";
            else
                db_recovery_logs = "";


            String db_flashback_on = getTargetDbFlashBackOn();
            boolean db_flashback_bool = db_flashback_on.equalsIgnoreCase("TRUE");
            if (db_flashback_bool) {
                db_recovery_modes = "archivelog and flashback";
                if (ri.get_is_archivelog_in_fra()) {
                    db_recovery_logs = "archived and flashback logs";
                } else {
                    db_recovery_logs = "flashback logs";
                }
            }

            if (ret == null || ret.equals("FAILURE")) {
                // Passes only when no additional size is needed and the minimum size fits within
                // the limit. For example, a 10 GB minimum against an 8 GB limit fails.
                if (ri.getAdditionalSize() <= 0 && ri.getMinFraSize() <= ri.getLimit()) {
                    ret = "SUCCESS";
                } else {
                    ret = db_recovery_modes + "#" + db_recovery_logs + "#" + ri.getName() + "#" +
                            displayBytes_keepPrec(ri.getLimit()) + "#" + displayBytes_keepPrec(ri.getUsed()) + "#" +
                            displayBytes_keepPrec(ri.getAvail()) + "#" + displayBytes_keepPrec(ri.getMinFraSize());

                }
            }

            // Without the usable-space test, the result of the size test is returned as it stands.
            if (!checkUsableSpace) {
                return ret;
            }

            long usableSpace = getUsableSpace(ri);
            boolean usableSpaceNotSufficient = usableSpace < ri.getMinFreespaceReqd();
            // The shortfall message adds three fields to the seven above: usable space, required
            // free space, and their difference. For example, 10 GB required with 4 GB usable
            // reports 6 GB. These fields are formatted with displayBytes rather than
            // displayBytes_keepPrec.
            if (ret == "SUCCESS" && usableSpaceNotSufficient) {
                return db_recovery_modes + "#" + db_recovery_logs + "#" + ri.getName() + "#" +
                        displayBytes(ri.getLimit()) + "#" + displayBytes(ri.getUsed()) + "#" +
                        displayBytes(ri.getAvail()) + "#" + displayBytes(ri.getMinFraSize()) + "#" +
                        displayBytes(usableSpace) + "#" + displayBytes(ri.getMinFreespaceReqd()) + "#" +
                        displayBytes(ri.getMinFreespaceReqd() - usableSpace);
            } else {
                return "SUCCESS";
            }
        }
        return "SUCCESS";
    }

    /**
     * Measures the free space at the recovery area's path through Utilities, using the area name
     * from the recovery info.
     */
    long getUsableSpace(RecoveryInfo ri) throws Exception {
        return Utilities.getUsableSpace(config, ri.getName(), logger);
    }
}
