package oracle.patch.restore;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rollback.ExecuteRevertAction;
import oracle.patch.config.PatchConfig;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;

class RestoreRevertActions extends RestoreTask {
    private final PatchConfig config;
    private final boolean revertBeforeActions;

    /**
     * Used in two places of the restore flow; once with {@code revertBeforeActions} flag as <strong>false</strong> before the GRP restore and finally with {@code revertBeforeActions} flag as <strong>true</strong>
     * @param config
     * @param job
     * @param logger
     * @param revertBeforeActions
     */
    public RestoreRevertActions(PatchConfig config, PatchJob job, UpgLogger logger, boolean revertBeforeActions) {
        super(job, logger);
        this.config = config;
        this.revertBeforeActions = revertBeforeActions;
    }

    @Override
    public void executeRestoreTask() {

        if (revertBeforeActions)
            ExecuteRevertAction.runRevertBeforeAction(config, job, PatchContext.before_actions_run.name(), logger);
        else ExecuteRevertAction.runRevertAfterAction(config, job, PatchContext.after_actions_run.name(), logger);
    }

    @Override
    public String getMessage() {
        return lang.txt("RESTORE_REVERT_MSG");
    }

}
