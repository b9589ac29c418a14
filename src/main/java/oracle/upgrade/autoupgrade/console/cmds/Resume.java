package oracle.upgrade.autoupgrade.console.cmds;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.config.CommonSettings;
import oracle.commons.jobManager.JobManagerUtils;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.FlowControllerGenerator;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.gears.ConsoleCommand;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;

/**
 * The resume command ({@code resume -job <n>}): once the flow controller allows it, a stopped job
 * runs again from where it stopped; a job whose database was restored starts over as a new job.
 *
 * @param <CONFIG> configuration of a job
 * @param <JOB> the job
 */
public abstract class Resume<CONFIG extends CommonConfig, JOB extends CommonJob<?, ?, JOB>> extends Cmd {
    protected final Language lang = Language.getInstance();
    protected final Pattern regexPattern = ConsoleCommand.RESUME.getPattern();
    protected final Map<String, AbstractJob> dispatchersTable;
    protected final ScheduledExecutorService scheduler;
    protected final CommonSettings<CONFIG, ?, JOB> settings;
    protected final Map<Integer, JOB> jobsTable;
    protected final Map<Integer, TaskState> restoreQueue;
    protected final Map<Integer, TaskState> abortQueue;
    protected final UpgLogger logger;
    protected final int jobNo;
    protected final JobFlowController<CONFIG, JOB> jobFlowController;

    public Resume(String cmd, Map<String, AbstractJob> dispatchersTable, ScheduledExecutorService scheduler,
            CommonSettings<CONFIG, ?, JOB> settings, FlowControllerGenerator<CONFIG, JOB> generator,
            Map<Integer, JOB> jobsTable, Map<Integer, TaskState> restoreQueue, Map<Integer, TaskState> abortQueue,
            UpgLogger logger) {
        this.dispatchersTable = dispatchersTable;
        this.scheduler = scheduler;
        this.settings = settings;
        this.jobsTable = jobsTable;
        this.restoreQueue = restoreQueue;
        this.abortQueue = abortQueue;
        this.logger = logger;
        Matcher matcher = regexPattern.matcher(cmd.trim());
        this.jobNo = matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
        this.jobFlowController = generator.getController(jobNo, logger, this);
    }

    /**
     * @param oldJob the job to resume
     * @return true if the database of the job was restored
     */
    protected abstract boolean isRestored(JOB oldJob);

    /**
     * Creates the dispatcher that runs a stopped job again.
     */
    protected abstract AbstractJob getRestartedJobThread(CONFIG config, JOB originalJob, UpgLogger logger);

    /**
     * Creates the job that replaces a restored job, with its directories.
     */
    protected abstract JOB getNewJob(CONFIG config, int newJobid, JOB originalJob);

    /**
     * Schedules the job that replaces a restored job.
     */
    protected abstract void resumeJobAfterRestore(UpgLogger logger, JOB restoredJob, CONFIG config);

    @Override
    public void execute() {
        if (!jobFlowController.canContinue()) {
            jobFlowController.printErrorMsgToConsole();
            return;
        }
        final JOB oldJob = jobFlowController.getJob();
        final CONFIG config = settings.findConfigFromSID(oldJob.getOracleSid());
        // a finished abort must not keep blocking the job
        abortQueue.remove(jobNo);
        if (isRestored(oldJob)) {
            final int newJobId = Collections.max(jobsTable.keySet()) + 1;
            config.clearPathMap();
            final JOB newJob = getNewJob(config, newJobId, oldJob);
            jobsTable.put(newJobId, newJob);
            logger.infoBoth("RESUME_NEW_JOB", jobNo, newJobId);
            StdUtil.println(lang.txt("RESUME_NEW_JOB", jobNo, newJobId));
            resumeJobAfterRestore(logger, newJob, config);
            return;
        }
        JobManagerUtils.createDirTree(config);
        final AbstractJob dispatcher = getRestartedJobThread(config, oldJob, logger);
        final long seconds = JobManagerUtils.calculateJobStartTime(oldJob);
        dispatcher.setFuture(scheduler.schedule(dispatcher, seconds, TimeUnit.SECONDS));
        dispatchersTable.put(config.getSid().toLowerCase(), dispatcher);
        logger.infoBoth("JM_JOB_RESUMED", config.getSid(), jobNo);
        StdUtil.println(lang.txt("JM_JOB_RESUMED", config.getSid(), jobNo));
    }
}
