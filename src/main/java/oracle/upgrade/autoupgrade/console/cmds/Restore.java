package oracle.upgrade.autoupgrade.console.cmds;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;

import oracle.commons.config.Settings;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.FlowControllerGenerator;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.gears.ConsoleCommand;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;

/**
 * The restore command ({@code restore -job <n>}): once the flow controller of the utility allows
 * it, the job is queued for restore and its restore runs in the command pool.
 *
 * @param <CONFIG> configuration of a job
 * @param <JOB> the job
 */
public abstract class Restore<CONFIG extends CommonConfig, JOB extends CommonJob<?, ?, JOB>> extends Cmd {
    protected final Language lang = Language.getInstance();
    protected final Map<Integer, JOB> jobsTable;
    protected final Map<Integer, TaskState> restoreQueue;
    protected final ScheduledExecutorService commandPool;
    protected final UpgLogger logger;
    protected final int jobNo;
    protected final JobFlowController<CONFIG, JOB> jobFlowController;

    public Restore(Map<Integer, JOB> jobsTable, Map<Integer, TaskState> restoreQueue,
            FlowControllerGenerator<CONFIG, JOB> generator, ScheduledExecutorService commandPool, String cmd,
            UpgLogger logger) {
        this.jobsTable = jobsTable;
        this.restoreQueue = restoreQueue;
        this.commandPool = commandPool;
        this.logger = logger;
        Matcher matcher = ConsoleCommand.RESTORE.getPattern().matcher(cmd.trim());
        this.jobNo = matcher.matches() ? Integer.parseInt(matcher.group(1)) : -1;
        this.jobFlowController = generator.getController(jobNo, logger, this);
    }

    /**
     * Runs the restore of a job in the command pool.
     *
     * @param jobId         number of the job
     * @param restoreLogger logger of the restore
     */
    protected abstract void submitToPool(int jobId, UpgLogger restoreLogger);

    /**
     * Marks a job whose restore could not start.
     *
     * @param jobId number of the job
     */
    protected abstract void updateCommonJob(int jobId);

    /**
     * @param job          a job
     * @param restoreQueue the restore requests
     * @return true while a restore of the job is queued or running
     */
    public static boolean restoreInProgress(CommonJob<?, ?, ?> job, Map<Integer, TaskState> restoreQueue) {
        TaskState state = restoreQueue.get(job.getJobId());
        return state != null && !state.isDone();
    }

    @Override
    public void execute() {
        if (!jobFlowController.canContinue()) {
            jobFlowController.printErrorMsgToConsole();
            return;
        }
        JOB job = jobsTable.get(jobNo);
        restoreQueue.put(jobNo, TaskState.QUEUED);
        logger.infoBoth("RESTORE_REQUEST", jobNo, job.getOracleSid());
        StdUtil.println(lang.txt("RESTORE_REQUEST", jobNo, job.getOracleSid()));
        try {
            CommonConfig config = Settings.getInstance().findConfigFromSID(job.getOracleSid());
            UpgLogger restoreLogger = Utilities.createJobLogger(job, config);
            submitToPool(jobNo, restoreLogger);
        } catch (RuntimeException e) {
            logger.error(e.getMessage(), e);
            restoreQueue.put(jobNo, TaskState.FAILED);
            updateCommonJob(jobNo);
        }
    }
}
