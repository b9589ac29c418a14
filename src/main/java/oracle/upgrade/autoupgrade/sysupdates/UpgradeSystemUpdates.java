package oracle.upgrade.autoupgrade.sysupdates;

import oracle.commons.helpers.Utilities;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.sysupdates.steps.SysUpdatesStepFactory;
import oracle.upgrade.autoupgrade.sysupdates.steps.SysUpdstesStepsEnum;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Run the Upgrade SystemUpdates steps
 *
 */
public class UpgradeSystemUpdates extends DeploySystemUpdates {


    /**
     * Constructor
     *
     * @param uc     Upgrade Configuration
     * @param logger Stage Logger
     */
    public UpgradeSystemUpdates(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(uc, logger, jobId);
    }

    UpgradeSystemUpdates(UpgradeConfig uc, UpgLogger logger, int jobId, SysUpdatesStepFactory factory) {
        super(uc, logger, jobId, factory);
    }


    @Override
    protected void prepareSteps() {

        if (uc.getWorkOption().isPdbUpgrade()) {
            // No post steps in pdb upgrades
            return;
        }

        queue.add(factory.create(SysUpdstesStepsEnum.REMOVE_PFILES_AFTER_UPGRADE));

        if (includePdbValidation()) {
            queue.add(factory.create(SysUpdstesStepsEnum.VALIDATE_PDB_STATUS));

            if(!uc.getLocalAddDuringUpgradePFile().equalsIgnoreCase("N/A")) {
                queue.add(factory.create(SysUpdstesStepsEnum.SET_PDB_SPECIFIC_PARAMS));
            }
        }
        /// inplace upgrade Windows Legacy..
        if (Utilities.isWindows()) {
            if (uc.getWorkOption().isInPlaceUpgrade())
            {
                // for windows legacy, we need to remove the service
                if (Utilities.isWinLegacyMethod(uc)) {
                    queue.add(factory.create(SysUpdstesStepsEnum.WINDOWS_SERVICE_REMOVAL));
                }
            }
        }
    }
}
