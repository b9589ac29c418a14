package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.errors.JobAbortRequest;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dbupgrade.smart.SmartUpgOrchestrator;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Runs the PDBSUPG stage: the PDBs of the CDB whose root was upgraded are upgraded, each getting
 * its post upgrade checks and fixups as soon as it is done.
 */
public class ExecutePdbUpg extends BackBone implements AutoUpgAction {

    private final Language lang = Language.getInstance();
    private final SmartUpgOrchestrator smartUpgOrchestrator;
    private final UpgLogger logger;
    private volatile boolean stageAbort = false;

    /**
     * @param uc     configuration of the job
     * @param logger job logger
     * @param jobId  job id
     */
    public ExecutePdbUpg(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.logger = logger;
        this.smartUpgOrchestrator = SmartUpgOrchestrator.newInstance(jobId, uc, logger);
    }

    @Override
    public boolean executeStage() throws CommonException {
        logger.info(lang.entxt("START"));
        smartUpgOrchestrator.executePdbUpgrades();
        if (stageAbort) {
            throw new JobAbortRequest();
        }
        logger.info(lang.entxt("END"));
        return true;
    }

    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        stageAbort = true;
        smartUpgOrchestrator.stopNow();
        logger.info(lang.entxt("END"));
    }
}
