/*
 * Binds the generic job starter to the upgrade flows. The restore flow and the re-execution flow
 * both work on the static jobs table in AutoUpgradeMain, and the restore flow also uses its
 * command queue. The first-execution and re-execution flows share the inherited scheduler, logger
 * and jobs map.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.util.concurrent.ScheduledExecutorService;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;

/**
 * This class represents the start of all upgrade jobs,
 * providing the first execution, restore and re-execution flows.
 *
 */
public final class UpgradeJobsStarter extends JobsStarter {


    public UpgradeJobsStarter(ScheduledExecutorService scheduler, UpgLogger logger) {
        super(scheduler, logger);
    }

    @Override
    protected AbstractFlow getFirstExecutionFlow() {
        return new UpgradeFirstExecutionFlow(logger, scheduler, jobs);
    }

    @Override
    protected AbstractFlow getRestoreFlow() {
        return new UpgradeSystemRestoreFlow(AutoUpgradeMain.jobsTable, AutoUpgradeMain.cmdQueue, logger);
    }

    @Override
    protected AbstractFlow getReExecutionFlow() {
        return new UpgradeReExecutionFlow(UpgradeSettings.getInstance(), AutoUpgradeMain.jobsTable, logger, scheduler, jobs);
    }
}
