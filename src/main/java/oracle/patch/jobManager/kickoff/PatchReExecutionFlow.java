package oracle.patch.jobManager.kickoff;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import oracle.commons.config.CommonSettings;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.jobManager.kickoff.ReExecutionFlow;

/**
 * This class has the code flow for the restarting the execution from the point at which
 * the list of jobs had been stopped.
 *
 */
public final class PatchReExecutionFlow extends ReExecutionFlow<PatchConfig, PatchStage, PatchContext, PatchJob> {

    /**
     * Constructor for PatchReExecutionFlow
     *
     * @param settings instance of the patch settings
     * @param jobsTable Map<Integer, PatchJob> for the jobs.
     * @param logger instance of UpgLogger
     * @param scheduler instance of ScheduledExecutorService
     * @param jobs Map<String, AbstractJob> with details about the jobs
     */
    public PatchReExecutionFlow(CommonSettings<PatchConfig, ?, PatchJob> settings,
            Map<Integer, PatchJob> jobsTable, UpgLogger logger,
            ScheduledExecutorService scheduler, Map<String, AbstractJob> jobs) {
        super(settings, jobsTable, logger, scheduler, jobs,
                PatchContext.job_was_restored, PatchStage.RESTORE);
    }

    @Override
    protected PatchJob createJob(PatchJob oldJob, PatchConfig config, int jobid) {
        PatchJob newJob = PatchJob.newInstance(jobid, config);
        PatchFlowUtils.applyPatchesToNewJob(oldJob, newJob);
        return newJob;
    }

    @Override
    protected void addPaths(PatchConfig config, int jobId, CommonSettings<?, ?, ?> settings) {
        PatchFlowUtils.addPaths(config, jobId, settings);
    }

    @Override
    protected void resumeJob(UpgLogger logger, PatchJob job, PatchConfig config, ScheduledExecutorService scheduler,
            Map<String, AbstractJob> jobs) {
        PatchFlowUtils.resumePatchJob(job, config, scheduler, jobs, logger);
    }
}
