/*
 * Supplies the upgrade-specific steps of the generic first-execution flow. For each config it
 * builds a job blueprint, registers it in the global jobs table and saves progress at once. It
 * then wraps the job in a dispatcher that logs through its own per-job logger, and adds the job's
 * paths through JmUtils. The scheduled start delay drops to zero whenever any cloned database's
 * link has a refresh rate.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import oracle.commons.config.CommonSettings;
import oracle.commons.helpers.Utilities;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.jobManager.JmUtils;
import oracle.upgrade.autoupgrade.jobManager.UpgradeJobManagerUtils;
import oracle.upgrade.autoupgrade.utils.progress.ProgressManager;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Represents the first execution flow.
 */
final class UpgradeFirstExecutionFlow extends FirstExecutionFlow<UpgradeConfig, UpgradeJob> {
    UpgradeFirstExecutionFlow(UpgLogger logger, ScheduledExecutorService scheduler, Map<String, AbstractJob> jobs) {
        super(UpgradeSettings.getInstance(), logger, scheduler, jobs);
    }

    @Override
    protected AbstractJob createJob(UpgradeConfig config, UpgradeJob currentJob) {
        // The logger is built from both the job and its config, so each dispatcher writes to its
        // own job log instead of the flow's logger.
        final UpgLogger jobLogger = Utilities.createJobLogger(currentJob, config);
        return new AutoUpgDispatcher(config, currentJob.getJobId(), jobLogger);
    }

    @Override
    protected UpgradeJob createAddJob(UpgradeConfig config, int jobid) {
        final UpgradeJob currentJob = UpgradeJobManagerUtils.createJobBluePrint(jobid, config);
        // Registering here makes the new job visible in the shared table before the progress save
        // below, so the saved status includes it.
        AutoUpgradeMain.jobsTable.put(jobid, currentJob);
        // this saves the job blue print as soon as it is added
        ProgressManager.getInstance().saveStatusProgress();
        return currentJob;
    }

    @Override
    protected void addPaths(UpgradeConfig config, int jobId, CommonSettings<UpgradeConfig, ?, UpgradeJob> settings) {
        JmUtils.addPaths(config, jobId, settings);
    }

    /**
     * If the config contains cloned DBs whose db links have refresh rates,
     * we simply set the delay to 0.
     *
     */
    @Override
    protected long adjustDelayBasedOnRuntime(TimeRecord record, UpgradeConfig config) {
        // For example, if any one of three clones has a link with a refresh rate, the delay
        // becomes 0 whatever the record holds; with no clones, anyMatch is false and the record's
        // delay is kept.
        if (config.getClonedDBs().stream().anyMatch(clone -> clone.getDbLink().hasRefreshRate())) {
            return 0;
        }
        return record.getDelay();
    }

}
