package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.drain.AutoUpgDrainActions;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Runs the DRAIN stage: the steps that take the database out of its source home
 */
public class ExecuteDrain extends BackBone implements AutoUpgAction {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private AutoUpgDrainActions drainActions = null;

    public ExecuteDrain(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    private synchronized AutoUpgDrainActions getDrainActions() {
        if (drainActions == null) {
            drainActions = new AutoUpgDrainActions(uc, logger, getJob().getJobId());
        }
        return drainActions;
    }

    @Override
    public boolean executeStage() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        getDrainActions().runDrainActions();
        logger.info(lang.entxt("END"));
        return true;
    }

    /**
     * Puts back the Windows services the drain stage stopped, on Windows only
     *
     * @throws CommonException if the services cannot be reinstated
     */
    public void reinstateWindowsServices() throws CommonException {
        if (Constants.IS_WINDOWS) {
            getDrainActions().windowsWorkReinstate();
        }
    }

    /**
     * Deletes the Windows service created for the upgrade, on Windows only
     *
     * @throws CommonException if the service cannot be deleted
     */
    public void deleteUpgService() throws CommonException {
        if (Constants.IS_WINDOWS) {
            getDrainActions().deleteUpgService(false);
        }
    }

    @Override
    public void stopNow() {
        if (drainActions != null) {
            drainActions.stopNow();
        }
    }
}
