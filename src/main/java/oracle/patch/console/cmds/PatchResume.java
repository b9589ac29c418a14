/*
 * Resume command for patch jobs. When a job was restored, a fresh PatchJob is built from the
 * original's config under a new id. It takes over the original's patches, gets its paths
 * registered, and runs in an AutoPatchJobThread that follows the override flow.
 * resumeJobAfterRestore hands off to PatchFlowUtils with this command's scheduler and dispatcher
 * table.
 */
package oracle.patch.console.cmds;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;

import oracle.commonx.logger.UpgLogger;
import oracle.patch.boot.AutoPatchMain;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettings;
import oracle.patch.dispatcher.AutoPatchJobThread;
import oracle.patch.jobManager.PatchFlowController;
import oracle.patch.jobManager.kickoff.PatchFlowUtils;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.upgrade.autoupgrade.console.cmds.Resume;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;

public final class PatchResume extends Resume<PatchConfig, PatchJob> {

    public PatchResume(String cmd, Map<String, AbstractJob> dispatchersTable, ScheduledExecutorService scheduler
            , PatchSettings settings, UpgLogger logger) {
        super(cmd, dispatchersTable, scheduler, settings, PatchFlowController::new
                , ((AutoPatchMain)AutoPatchMain.getInstance()).jobsTable, ((AutoPatchMain)AutoPatchMain.getInstance()).restoreQueue
                , AutoPatchMain.getInstance().stopQueue, logger);
    }

    @Override
    protected boolean isRestored(PatchJob oldJob) {
        // Only the presence of job_was_restored counts; its value is not inspected.
        Optional<String> restoredOpc = oldJob.getJobContext(PatchContext.job_was_restored);
        return restoredOpc.isPresent();
    }

    @Override
    protected AbstractJob getRestartedJobThread(PatchConfig config, PatchJob originalJob, UpgLogger logger) {
        // The restarted thread wraps the original job and follows PatchFlowUtils.overrideJob.
        return new AutoPatchJobThread(PatchFlowUtils.overrideJob, config, originalJob, logger);
    }

    @Override
    protected PatchJob getNewJob(PatchConfig config, int newJobid, PatchJob originalJob) {
        PatchJob newJob = PatchJob.newInstance(newJobid, config);
        // Patches move from the original to the new job, and paths are registered under the new id
        // rather than the original one.
        PatchFlowUtils.applyPatchesToNewJob(originalJob, newJob);
        PatchFlowUtils.addPaths(config, newJobid, settings);
        return newJob;
    }

    @Override
    protected void resumeJobAfterRestore(UpgLogger logger, PatchJob restoredJob, PatchConfig config) {
        PatchFlowUtils.resumePatchJob(restoredJob, config, scheduler, dispatchersTable, logger);
    }
}
