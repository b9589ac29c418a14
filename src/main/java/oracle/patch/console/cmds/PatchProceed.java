/*
 * Lets the proceed command act on a patch job only when the job is in the scheduled list passed
 * in. Otherwise it prints a localized error to standard error and returns false; nothing beyond
 * that membership is checked here.
 */
package oracle.patch.console.cmds;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import oracle.commonx.io.StdUtil;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.pojo.PatchJob;
import oracle.upgrade.autoupgrade.console.cmds.Proceed;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;

public class PatchProceed extends Proceed<PatchJob> {

    public PatchProceed(String cmd, UpgLogger logger, Map<String, AbstractJob> dispatchersTable, JobsReporter<?, ?, PatchJob> jobsReporter,
                        ScheduledExecutorService scheduler) {
        super(cmd, logger, dispatchersTable, jobsReporter, scheduler);
    }

    @Override
    protected boolean validateStageAndState(List<PatchJob> scheduled, PatchJob job) {
        if (!scheduled.contains(job)) {
            StdUtil.errPrintln(lang.entxt("PROCEED_PATCH_STAGE_ERROR"));
            return false;
        }
        return true;
    }
}
