package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.tracing.Operation;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;

/**
 * Picks up the jobs of an earlier run of the same configuration. A job that finished stays as it
 * is; a job whose database was restored starts again as a new job; any other job is resumed
 * from where it stopped.
 *
 * @param <CONFIG> configuration of a job
 * @param <STAGE> stages of the job
 * @param <CONTEXT> context keys of the job
 * @param <JOB> the job
 */
public abstract class ReExecutionFlow<CONFIG extends CommonConfig, STAGE extends Enum<STAGE>,
        CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> implements AbstractFlow {
    protected final Language lang = Language.getInstance();
    protected final CommonSettings<CONFIG, ?, JOB> settings;
    protected final Map<Integer, JOB> jobsTable;
    protected final UpgLogger logger;
    protected final ScheduledExecutorService scheduler;
    protected final Map<String, AbstractJob> jobs;
    private final CONTEXT restoredContext;
    private final STAGE restoreStage;

    public ReExecutionFlow(CommonSettings<CONFIG, ?, JOB> settings, Map<Integer, JOB> jobsTable, UpgLogger logger,
            ScheduledExecutorService scheduler, Map<String, AbstractJob> jobs, CONTEXT restoredContext,
            STAGE restoreStage) {
        this.settings = settings;
        this.jobsTable = jobsTable;
        this.logger = logger;
        this.scheduler = scheduler;
        this.jobs = jobs;
        this.restoredContext = restoredContext;
        this.restoreStage = restoreStage;
    }

    /**
     * Creates the job that replaces a job whose database was restored.
     */
    protected abstract JOB createJob(JOB oldJob, CONFIG config, int jobid);

    /**
     * Sets the directories of a job in its configuration.
     */
    protected abstract void addPaths(CONFIG config, int jobId, CommonSettings<?, ?, ?> settings);

    /**
     * Schedules a job again.
     */
    protected abstract void resumeJob(UpgLogger logger, JOB job, CONFIG config, ScheduledExecutorService scheduler,
            Map<String, AbstractJob> jobs);

    @Override
    public void executeWorkFlow() {
        final List<Integer> jobIds = new ArrayList<>(jobsTable.keySet());
        Collections.sort(jobIds);
        int nextJobId = jobIds.isEmpty() ? FirstExecutionFlow.FIRST_JOB_ID : jobIds.get(jobIds.size() - 1) + 1;
        for (final Integer jobId : jobIds) {
            final JOB job = jobsTable.get(jobId);
            final CONFIG config = settings.findConfigFromSID(job.getOracleSid());
            if (config == null) {
                logger.warn(lang.entxt("JM_NO_CONFIG_FOR_JOB", jobId, job.getOracleSid()));
                continue;
            }
            if (JobsMonitor.checkForSuccessfulJob(job)) {
                logger.info(lang.entxt("JM_JOB_ALREADY_DONE", jobId));
                continue;
            }
            if (wasRestored(job)) {
                final JOB newJob = createJob(job, config, nextJobId);
                config.clearPathMap();
                addPaths(config, nextJobId, settings);
                jobsTable.put(nextJobId, newJob);
                logger.info(lang.entxt("JM_JOB_RESTARTED", jobId, nextJobId));
                resumeJob(logger, newJob, config, scheduler, jobs);
                nextJobId++;
            } else {
                if (config.getPathMap().isEmpty()) {
                    addPaths(config, jobId, settings);
                }
                // pending again: the monitor must not take the stopped job of the earlier run for a
                // finished one before its dispatcher picks it up
                job.setOperation(Operation.PREPARING);
                resumeJob(logger, job, config, scheduler, jobs);
            }
        }
    }

    /**
     * @return true if the database of the job was brought back by a restore
     */
    private boolean wasRestored(JOB job) {
        return job.getJobContext(restoredContext).isPresent() || job.getStage() == restoreStage;
    }
}
