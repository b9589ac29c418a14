/*
 * Starts upgrade jobs from the console: Start is given an UpgradeJobsStarter, and start() sets up
 * shared services before calling the inherited addJobs.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.jobManager.kickoff.UpgradeJobsStarter;
import oracle.upgrade.autoupgrade.upgStat.StatOrchestrator;
import oracle.upgrade.commons.messaging.MessageBroker;

public final class UpgradeStart
        extends Start {
    public UpgradeStart(final ScheduledExecutorService scheduler, final Map<String, AbstractJob> dispatchersTable,
            final BlockingQueue<String> cmdQueue, final UpgLogger logger) {
        super(new UpgradeJobsStarter(scheduler, logger), dispatchersTable, cmdQueue, logger);
    }

    @Override
    protected void start() {
        // The statistics thread and the monitor's observer registration come first so both are in
        // place before addJobs runs; with no JobsMonitor instance, no observer is added.
        StatOrchestrator.getInstance().startOrchestratorThread();
        JobsMonitor.getInstance()
                .ifPresent(jm -> MessageBroker.getInstance().addObserver(jm));
        super.addJobs();
    }
}
