package oracle.upgrade.autoupgrade.jobManager;

import java.util.Map;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.tracing.Operation;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.cmds.Restore;

/**
 * Decides whether a job command (abort, restore, resume) may go on for a job. The command given
 * at construction is analyzed right away; the first rule it breaks is kept as the message and
 * {@link #canContinue()} turns false.
 *
 * @param <CONFIG> configuration of a job
 * @param <JOB> the job
 */
public abstract class JobFlowController<CONFIG extends CommonConfig, JOB extends CommonJob<?, ?, JOB>> {
    protected final Language lang = Language.getInstance();
    protected final CommonSettings<CONFIG, ?, JOB> settings;
    protected final Map<Integer, JOB> jobsTable;
    protected final Map<Integer, TaskState> restoreQueue;
    protected final Map<Integer, TaskState> abortQueue;
    protected final int jobId;
    protected final JOB job;
    protected final UpgLogger logger;
    protected final Cmd cmd;
    /**
     * The message of the broken rule, in English for the log; null when the command may go on.
     */
    protected String syncMsg = null;
    /**
     * The message of the broken rule, in the user's language.
     */
    protected String syncMsgloc = null;

    public JobFlowController(CommonSettings<CONFIG, ?, JOB> settings, Map<Integer, JOB> jobsTable,
            Map<Integer, TaskState> restoreQueue, Map<Integer, TaskState> abortQueue, int jobId, UpgLogger logger,
            Cmd cmd) {
        this.settings = settings;
        this.jobsTable = jobsTable;
        this.restoreQueue = restoreQueue;
        this.abortQueue = abortQueue;
        this.jobId = jobId;
        this.job = jobsTable.get(jobId);
        this.logger = logger;
        this.cmd = cmd;
        if (cmd != null) {
            if (isStop(cmd)) {
                analyzeStop();
            } else if (isRestore(cmd)) {
                analyzeRestore();
            } else if (isResume(cmd)) {
                analyzeResume();
            }
        }
    }

    protected abstract boolean isStop(Cmd cmd);

    protected abstract boolean isRestore(Cmd cmd);

    protected abstract boolean isResume(Cmd cmd);

    /**
     * Checks whether the job may be restored.
     */
    public abstract void analyzeRestore();

    /**
     * Checks whether the job may be aborted: it must exist, still be worked on, and not be
     * aborted or restored already.
     */
    public void analyzeStop() {
        if (job == null) {
            processMsg("RJ_JOB_NOT_EXIST", jobId);
            return;
        }
        if (abortQueue.containsKey(jobId) && !abortQueue.get(jobId).isDone()) {
            processMsg("JF_BEING_ABORTED", jobId);
            return;
        }
        if (Restore.restoreInProgress(job, restoreQueue)) {
            processMsg("JF_BEING_RESTORED", jobId);
            return;
        }
        if (job.getOperation() == Operation.STOPPED) {
            processMsg("JF_ALREADY_STOPPED", jobId);
            return;
        }
        syncMsg = null;
        syncMsgloc = null;
    }

    /**
     * Checks whether the job may be resumed: it must exist, be stopped and not have finished,
     * and no abort or restore of it may be under way.
     */
    public void analyzeResume() {
        if (job == null) {
            processMsg("RJ_JOB_NOT_EXIST", jobId);
            return;
        }
        if (abortQueue.containsKey(jobId) && !abortQueue.get(jobId).isDone()) {
            processMsg("JF_BEING_ABORTED", jobId);
            return;
        }
        if (Restore.restoreInProgress(job, restoreQueue)) {
            processMsg("JF_BEING_RESTORED", jobId);
            return;
        }
        if (job.getOperation() != Operation.STOPPED) {
            processMsg("JF_NOT_STOPPED", jobId);
            return;
        }
        if (JobsMonitor.checkForSuccessfulJob(job)) {
            processMsg("JF_ALREADY_FINISHED", jobId);
            return;
        }
        syncMsg = null;
        syncMsgloc = null;
    }

    /**
     * Keeps the message of a broken rule and logs it.
     *
     * @param key  message key
     * @param args message arguments
     */
    protected void processMsg(String key, Object... args) {
        syncMsg = lang.entxt(key, args);
        syncMsgloc = lang.txt(key, args);
        logger.info(syncMsg);
    }

    /**
     * @return true when no rule was broken
     */
    public boolean canContinue() {
        return syncMsg == null;
    }

    /**
     * Prints the message of the broken rule, if any.
     */
    public void printErrorMsgToConsole() {
        if (syncMsgloc != null) {
            StdUtil.errPrintln(syncMsgloc);
        }
    }

    /**
     * @return the job the command is for, null when there is none with that number
     */
    public JOB getJob() {
        return job;
    }

    /**
     * @return the number of the job the command is for
     */
    public int getJobId() {
        return jobId;
    }
}
