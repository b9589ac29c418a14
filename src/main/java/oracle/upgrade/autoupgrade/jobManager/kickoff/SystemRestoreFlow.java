/*
 * Decides which jobs the settings mark for system restore can actually be restored, and queues a
 * restore command for each of them on a shared command queue that some other component consumes.
 * executeWorkFlow first asks jobCanRestore about each listed id. Each job that passes is marked
 * STOPPED in both operation and status and collected into a buffer. If none passes, a fatal-exit
 * command is queued instead. Subclasses supply only the flow controller that makes the per-job
 * decision, so the generic flow runs unchanged for any config and job type.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CommonSettings;
import oracle.commons.config.Settings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.gears.ConsoleCommand;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;

/**
 * This class represents the system restore of all jobs.
 * The restore takes all jobs and verifies whether they can be restored.
 * For every job that can be restored, a restore command is put
 * in the command queue.
 *
 * @param <CONFIG> configuration of a job
 * @param <JOB> job itself
 *
 */
public abstract class SystemRestoreFlow<CONFIG extends CommonConfig, JOB extends CommonJob<?,?,JOB>> implements AbstractFlow {

    /**
     * Shared map from job id to job; every id that passes jobCanRestore must be present here, or
     * requireNonNull throws NullPointerException.
     */
    private final Map<Integer, JOB> jobsTable;
    /**
     * Commands go out as plain strings such as "restore -job 7", and put may block while a bounded
     * queue is full.
     */
    private final BlockingQueue<String> cmdQueue;
    private final Language lang;
    private final UpgLogger logger;
    /**
     * Resolved once in the constructor from the FATAL_EXIT console command's regex and queued
     * verbatim when no job can be restored.
     */
    private final String FATAL_EXIT_COMMAND;

    public SystemRestoreFlow(Map<Integer, JOB> jobsTable, BlockingQueue<String> cmdQueue, UpgLogger logger) {
        this.jobsTable = jobsTable;
        this.lang = Language.getInstance();
        this.logger = logger;
        this.cmdQueue = cmdQueue;
        FATAL_EXIT_COMMAND = ConsoleCommand.FATAL_EXIT.getRegex();
    }

    /**
     * Factory hook called once per candidate job id; jobCanRestore always passes a null Cmd.
     */
    protected abstract JobFlowController<CONFIG, JOB> getFlowController(int jobId, UpgLogger logger, Cmd cmd);
    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void executeWorkFlow() {

        final CommonSettings<?, ?, ?> settings = Settings.getInstance();

        logger.info(lang.entxt("JM_10", BootSettings.utilityName.get()));
        // Holds only the jobs that passed the restore check, and the restore loop below queues
        // commands in this map's iteration order.
        final Map<Integer, JOB> jobsTableBuffer = new HashMap<>();

        final StringBuilder sb = new StringBuilder();
        for (final Integer jobId : settings.systemRestoreJobs()) {
            if (!jobCanRestore(jobId)) {
                continue;
            }
            // Builds the id list for the log, e.g. ids 3 and 5 give "3,5,", whose trailing comma
            // is trimmed later.
            sb.append(jobId).append(",");

            // mark the job as stopped before it is restored
            final JOB pJob = Objects.requireNonNull(jobsTable.get(jobId));
            pJob.setOperation(Operation.STOPPED);
            pJob.setStatus(Status.STOPPED);
            jobsTableBuffer.put(jobId, pJob);
        }

        // nothing to restore: request a fatal exit
        if (jobsTableBuffer.size() == 0) {
            logger.info(lang.entxt("JM_12"));
            StdUtil.errPrintln(lang.entxt("JM_12"));
            try {
                // Runs only when the buffer is empty; after queueing it returns without logging
                // any job list.
                cmdQueue.put(FATAL_EXIT_COMMAND);
            }
            catch (final InterruptedException ie) {
                logger.error(ie.getMessage(), ie);
            }
            return;
        }

        // At least one id was appended when this line is reached, so there is always a trailing
        // comma to remove.
        sb.deleteCharAt(sb.length() - 1);
        logger.info(lang.entxt("JM_13", sb.toString()));
        for (final Map.Entry<Integer, JOB> entry : jobsTableBuffer.entrySet()) {
            try {
                // The config is looked up by the job's SID only to put its database name in the
                // start message.
                final CommonConfig config =
                        Settings.getInstance().findConfigFromSID(entry.getValue().getOracleSid());
                logger.infoBoth("REST_START", entry.getKey(), config.getDbName());
                final String cmd = String.format("restore -job %d", entry.getKey());
                logger.info(cmd);
                cmdQueue.put(cmd);
            }
            catch (final InterruptedException ie) {
                logger.warn(ie.getMessage(), ie);
                // Restores the interrupt flag that InterruptedException cleared, and the loop
                // still moves on to the remaining entries.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * @return true if the job can be restored
     */
    private boolean jobCanRestore(final int jobid) {
        // The order matters: analyzeRestore must run before errors are printed and before
        // canContinue reports the outcome.
        final JobFlowController<CONFIG, JOB> jobFlowController =
                getFlowController(jobid, logger, null);
        jobFlowController.analyzeRestore();
        jobFlowController.printErrorMsgToConsole();
        return jobFlowController.canContinue();
    }

}
