package oracle.commonx.jobManager;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.pojos.TaskState;

/**
 * Sorts the jobs of the jobs table by their state, for the console commands, the monitors and the final summary.
 * <ul>
 * <li>finished: in the last stage with status FINISHED;</li>
 * <li>failed: status ERROR; aborted: status STOPPED;</li>
 * <li>restored: marked by the restore context value;</li>
 * <li>scheduled: still in the first stage as created, its dispatcher not begun (status FINISHED there);
 * running: status RUNNING, the first stage included once its dispatcher runs it; pending: scheduled or running.</li>
 * </ul>
 * Restored jobs count in no other group.
 *
 * @param <STAGE>   stages of the jobs
 * @param <CONTEXT> context values of the jobs
 * @param <JOB>     job type
 */
public class JobsReporter<STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>,
        JOB extends CommonJob<STAGE, CONTEXT, JOB>> {

    /** The reporter of the utility running, the last one created. */
    public static volatile JobsReporter<?, ?, ?> reporter;

    private final CommonSettings<?, ?, ?> settings;
    private final Map<Integer, JOB> jobsTable;
    private final Map<Integer, TaskState> restoreQueue;
    private final STAGE firstStage;
    private final STAGE lastStage;
    private final CONTEXT restoredContext;

    /**
     * @param settings        settings of the run
     * @param jobsTable       jobs by id
     * @param restoreQueue    state of the restores asked, by job id
     * @param firstStage      stage of a job not started yet
     * @param lastStage       stage of a job done
     * @param restoredContext context value marking a restored job
     */
    public JobsReporter(CommonSettings<?, ?, ?> settings,
                        Map<Integer, JOB> jobsTable,
                        Map<Integer, TaskState> restoreQueue,
                        STAGE firstStage,
                        STAGE lastStage,
                        CONTEXT restoredContext) {
        this.settings = settings;
        this.jobsTable = jobsTable;
        this.restoreQueue = restoreQueue;
        this.firstStage = firstStage;
        this.lastStage = lastStage;
        this.restoredContext = restoredContext;
        reporter = this;
    }

    public Map<Integer, JOB> getJobsTable() {
        return jobsTable;
    }

    private List<JOB> jobs(Predicate<JOB> filter) {
        return jobsTable.values().stream()
                .filter(filter)
                .sorted(Comparator.comparingInt(CommonJob::getJobId))
                .collect(Collectors.toList());
    }

    private boolean isRestored(JOB job) {
        return job.getJobContext(restoredContext).isPresent();
    }

    private boolean isScheduled(JOB job) {
        return job.getStage() == firstStage && job.getStatus() == Status.FINISHED;
    }

    private boolean isRunning(JOB job) {
        return job.getStatus() == Status.RUNNING;
    }

    public List<JOB> getAllJobs() {
        return jobs(job -> true);
    }

    public List<JOB> getFinishedJobs() {
        return jobs(job -> !isRestored(job) && job.getStage() == lastStage && job.getStatus() == Status.FINISHED);
    }

    public List<JOB> getFailedJobs() {
        return jobs(job -> !isRestored(job) && job.getStatus() == Status.ERROR);
    }

    public List<JOB> getAbortedJobs() {
        return jobs(job -> !isRestored(job) && job.getStatus() == Status.STOPPED);
    }

    public List<JOB> getRestoredJobs() {
        return jobs(this::isRestored);
    }

    public List<JOB> getScheduledJobs() {
        return jobs(job -> !isRestored(job) && isScheduled(job));
    }

    public List<JOB> getRunningJobs() {
        return jobs(job -> !isRestored(job) && isRunning(job));
    }

    public List<JOB> getPendingJobs() {
        return jobs(job -> !isRestored(job) && (isScheduled(job) || isRunning(job)));
    }

    /**
     * @return the jobs whose restore was asked and is not done yet
     */
    public List<JOB> getJobsBeingRestored() {
        return jobs(job -> {
            TaskState state = restoreQueue.get(job.getJobId());
            return state != null && !state.isDone();
        });
    }

    /**
     * @return the furthest stage the jobs reached; the first stage if there is no job
     */
    public STAGE calculateFinalStage() {
        return jobsTable.values().stream()
                .map(CommonJob::getStage)
                .max(Comparator.naturalOrder())
                .orElse(firstStage);
    }

    public int totalDatabases() {
        return settings.getConfigEntries().size();
    }

    public int totalNonCDBDatabases() {
        return (int) settings.getConfigEntries().stream().filter(config -> !config.isCdb()).count();
    }

    public int totalContainerDatabases() {
        return (int) settings.getConfigEntries().stream().filter(config -> config.isCdb()).count();
    }
}
