package oracle.patch.jobManager.kickoff;

import java.util.Map;
import java.util.concurrent.BlockingQueue;

import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.jobManager.PatchFlowController;
import oracle.patch.pojo.PatchJob;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;
import oracle.upgrade.autoupgrade.jobManager.kickoff.SystemRestoreFlow;

/**
 * This class has the code flow for restoring all the jobs.
 *
 */
public class PatchSystemRestoreFlow
        extends SystemRestoreFlow<PatchConfig, PatchJob> {

    /**
     * Constructor for PatchSystemRestoreFlow
     *
     * @param jobsTable Map<Integer, PatchJob> for the jobs.
     * @param cmdQueue queue for input commands
     * @param logger instance of UpgLogger
     */
    public PatchSystemRestoreFlow(Map<Integer, PatchJob> jobsTable, BlockingQueue<String> cmdQueue, UpgLogger logger) {
        super(jobsTable, cmdQueue, logger);
    }

    /**
     * Get the flow controller for the restore flow
     *
     * @param jobId ID for the job
     * @param logger UpgLogger for logging
     * @param cmd Cmd for the command line
     * @return PatchFlowController for given job and command
     */
    @Override
    protected JobFlowController<PatchConfig, PatchJob> getFlowController(int jobId, UpgLogger logger, Cmd cmd) {
        return new PatchFlowController(jobId, logger, cmd);
    }
}
