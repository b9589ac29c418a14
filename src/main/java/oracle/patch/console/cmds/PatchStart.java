/*
 * Start command for patching; jobs are created through a PatchJobsStarter built with the given
 * scheduler and logger.
 */
package oracle.patch.console.cmds;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.jobManager.kickoff.PatchJobsStarter;
import oracle.patch.reporting.ReportingManager;
import oracle.upgrade.autoupgrade.console.cmds.Start;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;

public final class PatchStart extends Start {

    public PatchStart(ScheduledExecutorService scheduler, Map<String, AbstractJob> dispatchersTable
            , BlockingQueue<String> cmdQueue, UpgLogger logger) {
        super(new PatchJobsStarter(scheduler, logger), dispatchersTable, cmdQueue, logger);
    }

    @Override
    protected void start() throws CommonException {
        // Reporting is initialized before addJobs, so it is already in place when any job is
        // added; swapping the two calls would add jobs first.
        ReportingManager.initializeReporting();
        super.addJobs();
    }

}
