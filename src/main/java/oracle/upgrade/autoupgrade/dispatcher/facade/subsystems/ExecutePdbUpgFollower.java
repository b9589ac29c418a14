/*
 * Runs the PDB upgrade stage. executeStage first refreshes job state through StateRefresher, using
 * the settings file path, then hands the PDB upgrades to the SmartUpgOrchestrator built in the
 * constructor. stopNow forwards the stop to that same orchestrator and sets a flag. If the flag is
 * set by the time executePdbUpgrades returns, executeStage throws JobAbortRequest instead of
 * reporting success.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.errors.JobAbortRequest;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dbupgrade.smart.SmartUpgOrchestrator;
import oracle.upgrade.autoupgrade.ddbu.StateRefresher;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ExecutePdbUpgFollower extends BackBone implements AutoUpgAction {

    private final Language lang = Language.getInstance();
    private final SmartUpgOrchestrator smartUpgOrchestrator;
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    /**
     * Set only by stopNow and read only after executePdbUpgrades returns. A stop requested while
     * upgrades run therefore ends the stage as an abort rather than a normal true result.
     */
    private boolean stageAbort = false;

    public ExecutePdbUpgFollower(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.logger = logger;
        this.uc = uc;
        this.smartUpgOrchestrator = SmartUpgOrchestrator.newInstance(jobId, uc, logger);
    }

    @Override
    public boolean executeStage() throws CommonException {
        logger.info(lang.entxt("START"));
        StateRefresher.newInstance(uc, logger, getJob().getJobId(),
                UpgradeSettings.getInstance().getConfigFilePath()).execute();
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
        smartUpgOrchestrator.stopNow();
        stageAbort = true;
        logger.info(lang.entxt("END"));
    }
}
