package oracle.upgrade.autoupgrade.console.cmds;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import oracle.commonx.io.StdUtil;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * The proceed command of the upgrade utility: it moves the start time of a job that has not
 * started yet, or lets go a job that waits for the user.
 */
public final class UpgradeProceed extends Proceed<UpgradeJob> {

    public UpgradeProceed(String cmd, UpgLogger logger, Map<String, AbstractJob> dispatchersTable,
            JobsReporter<?, ?, UpgradeJob> jobsReporter, ScheduledExecutorService scheduler) {
        super(cmd, logger, dispatchersTable, jobsReporter, scheduler);
    }

    @Override
    protected boolean validateStageAndState(List<UpgradeJob> scheduled, UpgradeJob job) {
        final boolean waiting = job.getJobContext(ContextValues.wait_signal).filter("WAITING"::equals).isPresent();
        if (!waiting && !scheduled.contains(job)) {
            StdUtil.errPrintln(lang.entxt("PROCEED_STAGE_ERROR"));
            return false;
        }
        return true;
    }
}
