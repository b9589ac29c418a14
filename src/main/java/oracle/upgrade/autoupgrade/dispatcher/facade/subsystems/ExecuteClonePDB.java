/*
 * Runs the CLONEPDB stage by handing it to a CloneOrchestrator built with the job in the
 * constructor. Progress is kept under the target CDB when one is configured, otherwise under the
 * SID. A stop before the work begins aborts the stage with JobAbortRequest; after that, stopNow
 * forwards to the orchestrator.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.errors.JobAbortRequest;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.clonepdb.CloneOrchestrator;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.SimpleState;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Runs the CLONEPDB stage: the databases named in the job are cloned (or relocated) over their
 * database links into the target CDB.
 */
public class ExecuteClonePDB extends BackBone implements AutoUpgAction {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final CloneOrchestrator cloneOrchestrator;
    private volatile boolean stop = false;
    /**
     * Becomes true once the orchestrator is about to run; stopNow forwards to it only then.
     */
    private volatile boolean started = false;

    /**
     * @param jobId  job id
     * @param uc     configuration of the job
     * @param logger job logger
     */
    public ExecuteClonePDB(int jobId, UpgradeConfig uc, UpgLogger logger) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
        this.cloneOrchestrator = new CloneOrchestrator(jobId, logger, uc);
    }

    @Override
    public boolean executeStage() throws CommonException {
        logger.info(lang.entxt("START"));
        final SimpleState state = SimpleState.newInstance();
        // orElse falls back to the SID when the configuration names no target CDB.
        saveToConName(uc.getOptionalTargetCdb().orElse(uc.getSID()), ContextValues.progress_clonedb, state);
        if (stop) {
            throw new JobAbortRequest();
        }
        started = true;
        // The orchestrator's result is returned as it is; a false result is not turned into an
        // exception.
        final boolean result = cloneOrchestrator.executeStage();
        state.updateProgress(100);
        logger.info(lang.entxt("END"));
        return result;
    }

    @Override
    public void stopNow() {
        stop = true;
        if (started) {
            cloneOrchestrator.stopNow();
        }
    }
}
