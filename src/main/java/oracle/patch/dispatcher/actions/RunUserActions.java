/*
 * Runs one user-configured script either before or after patching. Which one is fixed when the
 * object is built, by one of the two static factories. Each path reads its action from the config
 * and reports an undefined action as a finished progress event without running anything. Otherwise
 * it logs the script and its critical flag, hands off to ActionsExecutor, and then always records
 * a job-context flag saying the stage ran, even if the executor throws.
 */
package oracle.patch.dispatcher.actions;

import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.UserAction;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.def.SimplePatchJobAction;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionsExecutor;

/**
 * Class to run user defined before or after patching actions
 *
 */

public class RunUserActions extends SimplePatchJobAction {

    /**
     * True selects the before-patch action and false the after-patch one; it can only be set
     * through the two factories because the constructor is private.
     */
    private final boolean beforeActions;

    private RunUserActions(final PatchConfig config, final PatchJob job,
                           final UpgLogger jobLogger, final boolean beforeActions) {
        super(config, job, jobLogger);
        this.beforeActions = beforeActions;
    }

    /**
     * New action to run before patching actions
     * @param config common config parameters
     * @param job patch job details
     * @param jobLogger private logger
     * @return action
     */
    public static RunUserActions newRunBeforeActions(final PatchConfig config, final PatchJob job,
                                                     final UpgLogger jobLogger) {
        return new RunUserActions(config, job, jobLogger, true);
    }

    /**
     * New action to run after patching actions
     * @param config common config parameters
     * @param job patch job details
     * @param jobLogger private logger
     * @return action
     */
    public static RunUserActions newRunAfterActions(final PatchConfig config, final PatchJob job,
                                                     final UpgLogger jobLogger) {
        return new RunUserActions(config, job, jobLogger, false);
    }

    @Override
    public boolean executePatchStage() throws CommonException {
        // Always returns true when it completes; a failing script can only surface as a
        // CommonException thrown by the executor.
        if (beforeActions) {
            runBeforeActions();
        } else {
            runAfterActions();
        }
        return true;
    }

    /*
     * Run the before patch action
     */
    private void runBeforeActions() throws CommonException {
        final UserAction action = config.getBeforeAction();

        // An undefined action still yields a FINISHED progress event so the stage reports
        // completion, but it returns before the context flag is set.
        if (action.isUndefined()) {
            logger.infoBoth("RUA_NO_ACTIONS");
            progress.addProgressEvent(CommonProgressStatus.FINISHED,
                    lang.entxt("RUA_NO_ACTIONS"), "");
            return;
        }

        logger.infoBoth("RUA_RUN_ACTION", action.getScript(), action.isCritical());
        progress.addProgressEvent(CommonProgressStatus.FINISHED,
                lang.entxt("RUA_RUN_ACTION", action.getScript(), action.isCritical()), "");

        // Progress moves to 90 only if runBeforeAction returns normally, while the finally block
        // marks before_actions_run as YES in every case, so the flag records an attempt, not a
        // success.
        try {
            ActionsExecutor.runBeforeAction(config, logger);
            progress.updateProgressPercentage(90);
        } finally {
            addJobContext(PatchContext.before_actions_run, "YES");
        }
    }

    /*
     * Run the after patch action
     */
    private void runAfterActions() throws CommonException {
        final UserAction action = config.getAfterAction();

        if (action.isUndefined()) {
            logger.infoBoth("RUA_NO_ACTIONS");
            progress.addProgressEvent(CommonProgressStatus.FINISHED,
                    lang.entxt("RUA_NO_ACTIONS"), "");
            return;
        }

        logger.infoBoth("RUA_RUN_ACTION", action.getScript(), action.isCritical());
        progress.addProgressEvent(CommonProgressStatus.FINISHED,
                lang.entxt("RUA_RUN_ACTION", action.getScript(), action.isCritical()), "");

        // Mirrors the before path: after_actions_run is set to YES whether or not runAfterAction
        // throws.
        try {
            ActionsExecutor.runAfterAction(config, logger);
            progress.updateProgressPercentage(90);
        } finally {
            addJobContext(PatchContext.after_actions_run, "YES");
        }
    }

    /**
     * Empty, so a stop request leaves a running user script alone.
     */
    @Override
    public void stopNow() {
    }
}
