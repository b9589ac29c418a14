/*
 * Restore command for patch jobs. The jobs table and restore queue come from the AutoPatchMain
 * instance, and each restore runs as a PatchRestoreOrchestrator submitted to the command pool.
 * updateCommonJob marks a job as stopped with an error.
 */
package oracle.patch.console.cmds;

import java.util.concurrent.ScheduledExecutorService;

import oracle.commons.config.Settings;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.boot.AutoPatchMain;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettings;
import oracle.patch.dispatcher.PatchBackBone;
import oracle.patch.jobManager.PatchFlowController;
import oracle.patch.pojo.PatchJob;
import oracle.patch.restore.PatchRestoreOrchestrator;
import oracle.upgrade.autoupgrade.console.cmds.Restore;

public final class PatchRestore extends Restore<PatchConfig, PatchJob> {

    public PatchRestore(ScheduledExecutorService commandPool, String cmd, UpgLogger logger) {
        super(((AutoPatchMain)AutoPatchMain.getInstance()).jobsTable
                , ((AutoPatchMain)AutoPatchMain.getInstance()).restoreQueue
                , PatchFlowController::new, commandPool, cmd, logger);
    }

    @Override
    protected void submitToPool(int jobId, UpgLogger restoreLogger) {
        // The config is found by the job's SID, and the orchestrator receives the config, the job
        // and the restore logger.
        PatchConfig config = PatchSettings.getInstance().findConfigFromSID(jobsTable.get(jobId).getOracleSid());
        PatchJob job = jobsTable.get(jobId);
        commandPool.submit(new PatchRestoreOrchestrator(config, job, restoreLogger));

    }

    @Override
    protected void updateCommonJob(int jobId) {
        PatchJob job = jobsTable.get(jobId);
        // An anonymous PatchBackBone subclass reaches updateOperationAndStatus through update(),
        // which is called at once to set operation STOPPED and status ERROR.
        new PatchBackBone(job, (Settings.getInstance()).getLogger()) {
            void update() {
                updateOperationAndStatus(Operation.STOPPED, Status.ERROR);
            }
        }.update();
    }

}
