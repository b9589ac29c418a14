/*
 * Chooses at run time between deploying and upgrading system updates, based on DeployMode, then
 * hands the whole stage to the chosen action and returns its result. The delegate is created in
 * executeStage, not in the constructor, and is kept in newAction so stopNow can forward to it.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.sysupdates.DeploySystemUpdates;
import oracle.upgrade.autoupgrade.sysupdates.UpgradeSystemUpdates;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

// This facade will choose between UpgradeSystemUpdates and DeploySystemUpdates

public class ExecuteSysUpdates extends BackBone implements AutoUpgAction {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final DeployMode deployMode;

    /**
     * Null until executeStage runs, so a stopNow call before then returns without doing anything.
     */
    private AutoUpgAction newAction = null;

    public ExecuteSysUpdates(UpgradeConfig uc, UpgLogger logger, int jobId, DeployMode deployMode) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
        this.deployMode = deployMode;
    }

    @Override
    public boolean executeStage() throws CommonException {
        // A mode whose isDeploy() is true gets DeploySystemUpdates; any other mode gets
        // UpgradeSystemUpdates. Both use the job id from getJob().
        if (deployMode.isDeploy()) {
            newAction = new DeploySystemUpdates(uc, logger, getJob().getJobId());
        } else {
            newAction = new UpgradeSystemUpdates(uc, logger, getJob().getJobId());
        }

        return newAction.executeStage();
    }

    @Override
    public void stopNow() {
        if (newAction == null)
            return;

        newAction.stopNow();
    }

}
