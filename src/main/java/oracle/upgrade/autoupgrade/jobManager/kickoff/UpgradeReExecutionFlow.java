/*
 * Runs the generic re-execution flow for upgrade jobs, wrapped in two extra steps. First it
 * rebuilds progress status from the status directory. Then the base class resumes the jobs. Last,
 * the jobs monitor performs its shutdown check.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.Directory;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.jobManager.JmUtils;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.jobManager.UpgradeJobManagerUtils;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

class UpgradeReExecutionFlow extends ReExecutionFlow<UpgradeConfig, Stage, ContextValues, UpgradeJob> {
    UpgradeReExecutionFlow(CommonSettings<UpgradeConfig, ?, UpgradeJob> settings,
                                  Map<Integer, UpgradeJob> jobsTable,
                                  UpgLogger logger,
                                  ScheduledExecutorService scheduler,
                                  Map<String, AbstractJob> jobs) {
        // Hands the base class the context value that marks a restored job and the GRPRESTORE
        // stage, so the generic flow can recognise jobs coming back from a restore.
        super(settings, jobsTable, logger, scheduler, jobs, ContextValues.job_was_restored, Stage.GRPRESTORE);
    }

    @Override
    public void executeWorkFlow() {
        // recover the progress status from the status directory
        final String statusDir = settings.getConfigEntries().get(0).getPath(Directory.STATUS_DIR).toString();
        final ProgressStatusRecovery recovery = new ProgressStatusRecovery(statusDir, logger);
        recovery.recoverStatus();

        // Status is recovered before the base flow runs, so the base flow sees the recovered
        // state.
        super.executeWorkFlow();
        // Called after all jobs have been handled by the base flow.
        JobsMonitor.getInstanceOrElse().shutdownCheck();
    }

    @Override
    protected UpgradeJob createJob(UpgradeJob oldJob, UpgradeConfig config, int jobid) {
        // Builds a fresh blueprint from the job id and current config, the same helper the
        // first-execution flow uses.
        return UpgradeJobManagerUtils.createJobBluePrint(jobid, config);
    }

    @Override
    protected void addPaths(UpgradeConfig config, int jobId, CommonSettings<?, ?, ?> settings) {
        JmUtils.addPaths(config, jobId, settings);
    }

    /**
     * Delegate a job resume to the UpgradeJobManagerUtils helper.
     *
     * @param logger logger to use
     * @param upgJob current job to resume
     * @param config current upgrade config
     * @param scheduler our scheduler
     * @param jobs jobs table
     */
    @Override
    protected void resumeJob(UpgLogger logger, UpgradeJob upgJob, UpgradeConfig config,
                             ScheduledExecutorService scheduler, Map<String, AbstractJob> jobs) {
        // Resuming, including any scheduling on the given scheduler and jobs map, is left entirely
        // to the helper.
        UpgradeJobManagerUtils.resumeUpgradeJob(logger, upgJob, config, scheduler, jobs);
    }

}
