/*
 * Handles the resume console command for upgrade jobs. The constructor hands Resume the
 * upgrade-specific flow controller factory and the jobs table, restore queue and abort queue
 * shared through AutoUpgradeMain. When the flow controller allows the job to continue, it then
 * parses extra options from the command text. Parsed ignore-error codes are stored on the job's
 * UpgradeConfig, and a requested phase goes into the job context. The overrides supply what Resume
 * needs for upgrades: spotting a restored job, building a dispatcher for a restarted job, creating
 * a new job with its paths, and resuming a restored job.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;

import oracle.commonx.io.StdUtil;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.jobManager.JmUtils;
import oracle.upgrade.autoupgrade.jobManager.UpgradeFlowController;
import oracle.upgrade.autoupgrade.jobManager.UpgradeJobManagerUtils;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

public final class UpgradeResume
        extends Resume<UpgradeConfig, UpgradeJob> {
    public UpgradeResume(final String cmd, final Map<String, AbstractJob> dispatchersTable,
            final ScheduledExecutorService scheduler, final UpgradeSettings settings, final UpgLogger logger) {
        super(cmd, dispatchersTable, scheduler, settings, UpgradeFlowController::new, AutoUpgradeMain.jobsTable,
                AutoUpgradeMain.restoreQueue, AutoUpgradeMain.abortQueue, logger);
        // Options are parsed only when the inherited flow controller says the job can continue;
        // otherwise the command text is not read for options.
        if (this.jobFlowController.canContinue()) {
            // If ignore errors were included then add them to the ignore errors
            setResumeOptions(cmd);
        }
    }

    /**
     * Sets the resume options, if any, to the job engine
     */
    private void setResumeOptions(final String cmd) {
        final Matcher matcher = regexPattern.matcher(cmd);
        logger.info(lang.entxt("START"));
        //If passed, resume options get added to the job engine
        if (matcher.find()) {
            // Group 3 of the inherited regexPattern carries the typed ignore-error list and group
            // 7 the phase; either is null when that option was not given.
            final String ignoreErrors = matcher.group(3);
            if (ignoreErrors != null) {
                final UpgradeConfig uc = settings.findConfigFromSID(this.jobFlowController.getJob().getOracleSid());
                logger.info(lang.entxt("RESUME_IGNORE_ERRORS", uc.getIgnoreErrors(), ignoreErrors,
                        uc.getIgnoreErrorsAry()));
                // When the configured list is the value "N/A" only the typed codes are kept,
                // otherwise they are appended with a comma, e.g. configured "A" plus typed "B"
                // gives "A,B".
                final String resumeIgnoreErrors =
                        uc.getIgnoreErrors().equals("N/A") ? ignoreErrors : uc.getIgnoreErrors() + "," + ignoreErrors;
                uc.setResumeIgnoreErrors(resumeIgnoreErrors);
                logger.info(lang.entxt("RESUME_IGNORE_ERRORS", uc.getIgnoreErrors(), ignoreErrors,
                        uc.getIgnoreErrorsAry()));
            }
            final String resumePhase = matcher.group(7);
            if (resumePhase != null) {
                final UpgradeJob job = this.jobFlowController.getJob();
                // The phase is kept in the job context under resume_phase, not on the config.
                job.addJobContext(ContextValues.resume_phase, resumePhase);
            }
            logger.info(lang.entxt("PARSED_SYNTAX_RESUME_COMMAND", cmd, this.jobNo, ignoreErrors, resumePhase));
        } else {
            // Text the pattern does not match is reported to both the log and stderr and no option
            // is applied, but the command object is still built.
            logger.errorBoth("INVALID_SYNTAX_RESUME_COMMAND", cmd, this.jobNo);
            StdUtil.errPrintln(lang.txt("INVALID_SYNTAX_RESUME_COMMAND", cmd, this.jobNo));
        }
        logger.info(lang.entxt("STOP"));
    }

    @Override
    protected boolean isRestored(final UpgradeJob oldJob) {
        // Only the presence of the job_was_restored key counts; its value is not looked at.
        final Optional<String> restoredOpc = oldJob.getJobContext(ContextValues.job_was_restored);
        return restoredOpc.isPresent();
    }

    @Override
    protected AbstractJob getRestartedJobThread(final UpgradeConfig config, final UpgradeJob originalJob,
            final UpgLogger logger) {
        // The new dispatcher keeps the original job's id rather than taking a new one.
        return new AutoUpgDispatcher(config, originalJob.getJobId(), logger);
    }

    @Override
    protected UpgradeJob getNewJob(final UpgradeConfig config, final int newJobid, final UpgradeJob originalJob) {
        // The new id is used both for the job blueprint and for the paths JmUtils registers
        // against this config and the settings.
        final UpgradeJob newJob = UpgradeJobManagerUtils.createJobBluePrint(newJobid, config);
        JmUtils.addPaths(config, newJobid, this.settings);
        return newJob;
    }

    @Override
    protected void resumeJobAfterRestore(final UpgLogger logger, final UpgradeJob restoredJob,
            final UpgradeConfig config) {
        UpgradeJobManagerUtils.resumeUpgradeJob(logger, restoredJob, config, this.scheduler, this.dispatchersTable);
    }
}
