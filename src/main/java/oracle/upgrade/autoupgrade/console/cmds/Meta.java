/*
 * Dumps job manager internals to the console in four passes. It prints one line per job with the
 * reporter's final stage, then the pending, aborted, failed and finished lists as "id SID" lines.
 * Next come each job's context keys between start and end headers. Last, each job's undo actions
 * are grouped by key with their counts.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.List;
import java.util.Map;

import oracle.commons.pojo.CommonJob;
import oracle.commonx.io.StdUtil;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.lang.Language;
import oracle.commonx.utils.rollback.pojos.Undoable;
import oracle.upgrade.autoupgrade.console.Cmd;

/**
 * this is an internal command introspect the internal variables
 * @param <JOB> implements {@code CommonJob<?, ?, JOB>}
 */
public class Meta<JOB extends CommonJob<?, ?, JOB>> extends Cmd {
    private final JobsReporter<?, ?, JOB> jobsReporter;
    /**
     * Taken from the reporter once at construction, so later reads go through whatever map the
     * reporter returned then.
     */
    private final Map<Integer, JOB> jobsTable;

    private final Language lang = Language.getInstance();

    public Meta(final JobsReporter<?, ?, JOB> jobsReporter) {
        this.jobsReporter = jobsReporter;
        this.jobsTable = jobsReporter.getJobsTable();
    }

    @Override
    public void execute() {

        // calculateFinalStage is called on the reporter without the job, so each job line shows
        // whatever the reporter returns for that call.
        this.jobsTable.forEach((jobId, job) -> StdUtil.println(this.lang.txt("META_M1", jobId, this.jobsReporter.calculateFinalStage().name())));

        StdUtil.println(this.lang.txt("META_M2"));
        this.jobsReporter.getPendingJobs().forEach(job -> StdUtil.println(job.getJobId() + " " + job.getOracleSid()));
        StdUtil.println(this.lang.txt("META_M3"));
        this.jobsReporter.getAbortedJobs().forEach(job -> StdUtil.println(job.getJobId() + " " + job.getOracleSid()));
        StdUtil.println(this.lang.txt("META_M4"));
        this.jobsReporter.getFailedJobs().forEach(job -> StdUtil.println(job.getJobId() + " " + job.getOracleSid()));
        StdUtil.println(this.lang.txt("META_M5"));
        this.jobsReporter.getFinishedJobs().forEach(job -> StdUtil.println(job.getJobId() + " " + job.getOracleSid()));

        // print job context table
        this.jobsTable.forEach((jobId, job) -> {
            StdUtil.println(this.lang.txt("META_M6", jobId));
            StdUtil.println(this.lang.txt("META_M8", jobId));
            // Only the context keys are printed, each in square brackets; the values are not
            // shown.
            for (Map.Entry<String, String> entry : job.getFullContextTable().entrySet()) {
                StdUtil.println("[" + entry.getKey() + "]");
            }
            StdUtil.println(this.lang.txt("META_M7", jobId));
        });

        // print job undo
        this.jobsTable.forEach((jobId, job) -> {
            StdUtil.println(this.lang.txt("META_M9", jobId));
            StdUtil.println(this.lang.txt("META_M10", jobId));
            // Undo actions are grouped by a string key. Each group prints its key and list size,
            // then one line per action from its toString.
            Map<String, List<Undoable>> undoMap = job.getUndoContainer().undoActions();
            for (Map.Entry<String, List<Undoable>> entry : undoMap.entrySet()) {
                StdUtil.println(this.lang.txt("META_M12", entry.getKey(), entry.getValue().size()));
                for (Undoable undo : entry.getValue()) {
                    StdUtil.println(undo.toString());
                }
            }
            StdUtil.println(this.lang.txt("META_M11", jobId));
        });
    }
}
