package oracle.patch.jobManager.kickoff;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import oracle.commonx.logger.UpgLogger;
import oracle.patch.boot.AutoPatchMain;
import oracle.patch.config.PatchSettings;
import oracle.patch.pojo.PatchJob;
import oracle.upgrade.autoupgrade.jobManager.kickoff.AbstractFlow;
import oracle.upgrade.autoupgrade.jobManager.kickoff.JobsStarter;

/**
 * This class is responsible for starting the job flows: first execution,
 * system restore and re-execution of the jobs.
 *
 */
public final class PatchJobsStarter extends JobsStarter {

    private final Map<Integer, PatchJob> jobsTable;
    private final BlockingQueue<String> cmdQueue;

    /**
     * Constructor for PatchJobsStarter
     *
     * @param scheduler the ScheduledExecutorService for this job
     * @param logger the UpgLogger for this job
     */
    public PatchJobsStarter(ScheduledExecutorService scheduler, UpgLogger logger) {
        super(scheduler, logger);
        AutoPatchMain main = AutoPatchMain.getInstance();
        this.jobsTable = main.jobsTable;
        this.cmdQueue = main.cmdQueue;
    }

    /**
     * Get AbstractFlow for first execution
     *
     */
    @Override
    protected AbstractFlow getFirstExecutionFlow() {
        return new PatchFirstExecutionFlow(logger, scheduler, jobs);
    }

    /**
     * Get AbstractFlow for system restore
     *
     */
    @Override
    protected AbstractFlow getRestoreFlow() {
        return new PatchSystemRestoreFlow(jobsTable, cmdQueue, logger);
    }

    /**
     * Get AbstractFlow for restartable execution
     *
     */
    @Override
    protected AbstractFlow getReExecutionFlow() {
        return new PatchReExecutionFlow(PatchSettings.getInstance(), jobsTable, logger, scheduler, jobs);
    }

}
