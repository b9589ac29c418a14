package oracle.upgrade.autoupgrade.console.cmds;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.GRP108;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.jobManager.UpgradeFlowController;
import oracle.upgrade.autoupgrade.utils.rollback.Grp;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.rollback.fs.RestoreSpFile;
import oracle.upgrade.autoupgrade.utils.rollback.fs.UndoFsChanges;
import oracle.upgrade.autoupgrade.utils.rollback.fs.WalletRemoval;
import oracle.upgrade.autoupgrade.utils.rollback.os.FinishFollowers;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.io.pfile.PFileLocation;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The restore command of the upgrade utility: the job goes to its restore stage and its restore
 * steps run in the command pool.
 */
public final class UpgradeRestore extends Restore<UpgradeConfig, UpgradeJob> {

    public UpgradeRestore(ScheduledExecutorService commandPool, String cmd, UpgLogger logger) {
        super(AutoUpgradeMain.jobsTable, AutoUpgradeMain.restoreQueue, UpgradeFlowController::new, commandPool, cmd,
                logger);
    }

    @Override
    protected void submitToPool(int jobId, UpgLogger restoreLogger) {
        UpgradeJob job = jobsTable.get(jobId);
        UpgradeConfig config = UpgradeSettings.getInstance().findConfigFromSID(job.getOracleSid());
        commandPool.submit(new RestoreRun(config, job, restoreQueue, restoreLogger));
    }

    @Override
    protected void updateCommonJob(int jobId) {
        UpgradeJob job = jobsTable.get(jobId);
        new BackBone(job, UpgradeSettings.getInstance().getLogger()) {
            void update() {
                updateOperationAndStatus(Operation.STOPPED, Status.ERROR);
            }
        }.update();
    }

    /**
     * Runs the restore steps of one job and records the result in the job and the restore queue.
     */
    private static final class RestoreRun extends BackBone implements Runnable {
        private final UpgradeConfig config;
        private final int jobId;
        private final Map<Integer, TaskState> restoreQueue;
        private final UpgLogger logger;

        RestoreRun(UpgradeConfig config, UpgradeJob job, Map<Integer, TaskState> restoreQueue, UpgLogger logger) {
            super(job, logger);
            this.config = config;
            this.jobId = job.getJobId();
            this.restoreQueue = restoreQueue;
            this.logger = logger;
        }

        @Override
        public void run() {
            restoreQueue.put(jobId, TaskState.IN_PROGRESS);
            final Stage stoppedAt = getJob().getStage();
            updateAllFields(Stage.GRPRESTORE, Operation.EXECUTING, Status.RUNNING, lang.txt("RESTORE_RUNNING", jobId));
            try {
                new FinishFollowers(config, logger, jobId).runStep();
                flashback(stoppedAt);
                List<RestoreStep> steps = Arrays.asList(
                        new UndoFsChanges(config, logger, jobId),
                        new WalletRemoval(config, logger, jobId));
                for (RestoreStep step : steps) {
                    step.runStep();
                }
                addJobContext(ContextValues.job_was_restored, "YES");
                restoreQueue.put(jobId, TaskState.FINISHED);
                setEndMark();
                updateOperationAndStatusAndMessage(Operation.STOPPED, Status.FINISHED,
                        lang.txt("RESTORE_FINISHED", jobId));
                logger.infoBoth("RESTORE_FINISHED", jobId);
            } catch (Exception e) {
                logger.error(lang.entxt("UNEXPECTED_ERR"), e);
                restoreQueue.put(jobId, TaskState.FAILED);
                setEndMark();
                updateOperationAndStatus(Operation.STOPPED, Status.ERROR);
            }
        }

        /**
         * Flashes the database back to the guaranteed restore point the job created: the database is
         * shut down in the home the job left it in, its spfile backed up by the drain is put back, it is
         * mounted from the source home, flashed back and opened with its logs reset.
         *
         * @param stoppedAt stage the job stopped at, telling the home its database runs from
         * @throws CommonException when the database can not be mounted or flashed back
         * @throws SQLException    when the database can not be opened after the flashback
         */
        private void flashback(final Stage stoppedAt) throws CommonException, SQLException {
            logger.info(lang.entxt("START"));
            Database.useSmartDB(logger, config, stoppedAt).shutDownDatabase();
            new RestoreSpFile(config, logger, jobId).runStep();
            final Database source = Database.useSource(logger, config, Stage.GRPRESTORE.name());
            if (source.dbStartupMount(null) != 0 && source.dbStartupMount(PFileLocation.getBeForePFile(config)) != 0) {
                throw new GRP108(config.getSid());
            }
            new Grp<UpgradeConfig, Stage, ContextValues, UpgradeJob>(config, getJob(), logger, true) {
            }.restoreGRP(config.isCdb() ? "CDB$ROOT" : null);
            source.openDatabaseResetLogs();
            logger.info(lang.entxt("END"));
        }
    }
}
