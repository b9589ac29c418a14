/*
 * The stage saves a progress state for the container and sets it to 10%, creates the restore point
 * through a Grp helper, then sets it to 100%. The helper is kept in a field only so that stopNow
 * can reach it. Until executeStage builds it the field is null, and a stop that comes before then
 * has nothing to act on.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.SimpleState;
import oracle.upgrade.autoupgrade.utils.rollback.Grp;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Runs the GRP stage: creates the guaranteed restore point the job can be restored to
 */
public class ExecuteGRP extends BackBone implements AutoUpgAction {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private Grp<UpgradeConfig, Stage, ContextValues, UpgradeJob> grp = null;

    public ExecuteGRP(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public boolean executeStage() throws CommonException {
        logger.info(lang.entxt("START"));
        // The same name is used both to key the progress state and as the container the restore
        // point is created in, CDB$ROOT for a CDB and the SID otherwise.
        final String conName = uc.isCdb() ? "CDB$ROOT" : uc.getSID();
        final SimpleState state = SimpleState.newInstance();
        saveToConName(conName, ContextValues.progress_grp, state);
        state.updateProgress(10);

        // The restore point is made in the database as it stands in its source home
        grp = new Grp<UpgradeConfig, Stage, ContextValues, UpgradeJob>(uc, getJob(), logger, true) {
        };
        grp.createGRP(conName);

        state.updateProgress(100);
        logger.info(lang.entxt("END"));
        return true;
    }

    @Override
    public void stopNow() {
        // Before executeStage has built the helper there is no restore point work under way, so
        // the stop is a no-op.
        if (grp != null) {
            grp.killSwitch();
        }
    }
}
