/*
 * Runs the post-upgrade actions for one job. It records stage POSTUPGRADE as RUNNING before the
 * actions and FINISHED after them, through updateAllFields keyed by the SID. Any failure is logged
 * and leaves this method as an AutoUpgException, so callers handle one exception type.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.postupgrade.AutoUpgPostActions;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class ExecutePostUpgrade extends BackBone implements AutoUpgAction {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public ExecutePostUpgrade(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public boolean executeStage() throws AutoUpgException {
        // Built outside the try block, so anything its constructor throws passes up without the
        // FINISH_POSTUPGRADE_ERROR log.
        AutoUpgPostActions postActions = new AutoUpgPostActions(uc, logger, getJob().getJobId());
        try {
            updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.RUNNING, uc.getSID());
            logger.info(lang.entxt("STARTING_POSTUPGRADE"));
            postActions.runPostActions();
            // FINISHED is recorded only when runPostActions returns normally. On an exception this
            // method leaves the tracked status at RUNNING.
            updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.FINISHED, uc.getSID());
        } catch (AutoUpgException e) {
            logger.error(lang.entxt("FINISH_POSTUPGRADE_ERROR", e.toString()), e);
            throw e;
        } catch (CommonException e) {
            logger.error(lang.entxt("FINISH_POSTUPGRADE_ERROR", e.toString()), e);
            throw AutoUpgException.convertToUpgrade(e);
        }
        logger.info(lang.entxt("FINISH_POSTUPGRADE_SUCCESSFULLY"));
        return true;
    }

    /**
     * Empty: this stage offers no way to interrupt the post-upgrade actions.
     */
    @Override
    public void stopNow() {

    }
}
