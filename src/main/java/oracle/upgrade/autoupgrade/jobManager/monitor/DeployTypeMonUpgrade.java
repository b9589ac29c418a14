package oracle.upgrade.autoupgrade.jobManager.monitor;

import java.util.Map;
import java.util.concurrent.BlockingQueue;

import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.jobManager.monitor.DeployTypeMon;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeSysParameter;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The monitor of the upgrade jobs in deploy and upgrade modes: the deploy monitor with the
 * heartbeat settings of the upgrade utility, started at once.
 */
public final class DeployTypeMonUpgrade extends DeployTypeMon<UpgradeConfig, Stage, UpgradeJob, UpgradeSysParameter> {

    public DeployTypeMonUpgrade(JobsReporter<Stage, ?, UpgradeJob> jobsReporter, UpgradeSettings settings,
            BlockingQueue<String> cmdQueue, Map<Integer, UpgradeJob> jobsTable, Stage restoreStage) {
        super(jobsReporter, settings, cmdQueue, jobsTable, restoreStage, UpgradeSysParameter.HEARTBEAT_HEARTBEAT_RETRIES,
                UpgradeSysParameter.HEARTBEAT_HEARTBEAT_SLEEP, true);
    }
}
