/*
 * Runs the preupgrade actions for a job and reports progress on a SimpleState stored under the
 * container name. Progress is set to 10 before the actions start and to 100 once they return.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.preupgrade.AutoUpgPreActions;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.SimpleState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ExecutePreupgrade extends BackBone implements AutoUpgAction {

    private final UpgLogger logger;

    private final UpgradeConfig uc;

    private final String conName;

    public ExecutePreupgrade(int jobId, UpgradeConfig uc, UpgLogger logger) {
        super(jobId);
        this.logger = logger;
        this.uc = uc;
        // For a CDB, progress is kept against the root container CDB$ROOT; for a non-CDB it is
        // kept against the database SID.
        this.conName = uc.isCdb() ? "CDB$ROOT" : uc.getSID();
    }

    @Override
    public boolean executeStage() throws AutoUpgException {

        SimpleState state = SimpleState.newInstance();

        // The state is stored under the progress_preupgrade key for conName before any progress
        // value is set on it.
        saveToConName(conName, ContextValues.progress_preupgrade, state);

        state.updateProgress(10);

        AutoUpgPreActions preActions = AutoUpgPreActions.newInstance(uc, logger, getJob().getJobId());
        preActions.runPreActions();

        // Reached only if runPreActions returns without throwing; an exception leaves progress at
        // 10.
        state.updateProgress(100);

        return true;
    }

    /**
     * Empty: a stop request has no effect on running preupgrade actions.
     */
    @Override
    public void stopNow() {

    }
}
