/*
 * Binds the generic system restore flow to upgrade configs and jobs, and supplies an upgrade flow
 * controller for each job whose restorability is checked.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.util.Map;
import java.util.concurrent.BlockingQueue;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;
import oracle.upgrade.autoupgrade.jobManager.UpgradeFlowController;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

public class UpgradeSystemRestoreFlow extends SystemRestoreFlow<UpgradeConfig, UpgradeJob> {
    public UpgradeSystemRestoreFlow(
            final Map<Integer, UpgradeJob> jobsTable,
            final BlockingQueue<String> cmdQueue,
            final UpgLogger logger) {
        super(jobsTable, cmdQueue, logger);
    }

    @Override
    protected JobFlowController<UpgradeConfig, UpgradeJob> getFlowController(int jobId, UpgLogger logger, Cmd cmd) {
        // A new controller is built per call; from the restore check, cmd arrives as null.
        return new UpgradeFlowController(jobId, logger, cmd);
    }

}
