/*
 * Builds the post-upgrade step object for each SysUpdstesStepsEnum constant. It passes along the
 * shared config, logger and job in the constructor order each step expects: some steps take only
 * the job id, others the whole job.
 */
package oracle.upgrade.autoupgrade.sysupdates.steps;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.postupgrade.SetPdbSpecificParameters;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

public class SysUpdatesStepFactory {

    private final UpgradeConfig uc;

    private final UpgLogger logger;

    private final UpgradeJob job;

    public SysUpdatesStepFactory(UpgradeConfig uc, UpgLogger logger, UpgradeJob job) {
        this.uc = uc;
        this.logger = logger;
        this.job = job;
    }

    /**
     * Each call returns a new step instance. The default branch throws IllegalArgumentException
     * carrying the constant's name, and a null argument fails at the switch with a
     * NullPointerException.
     */
    public PostUpgradeStep create(SysUpdstesStepsEnum step) throws IllegalArgumentException {
        switch (step) {
            case AFTER_UPGRADE_RAC_SETUP:
                return new AfterUpgradeRACSetup(uc, logger, job.getJobId());
            case VALIDATE_PDB_STATUS:
                return new ValidatePdbStatus(uc, logger, job);
            case SET_PDB_SPECIFIC_PARAMS:
                return new SetPdbSpecificParameters(uc, logger, job);
            case DB_SHUTDOWN:
                return new DbShutdown(uc, job, logger);
            case WINDOWS_SERVICE_REMOVAL:
                return new WindowsServiceRemoval(uc, logger, job.getJobId());
            case WINDOWS_CREDENTIALS_REMOVAL:
                return new WindowsCredentialsFileRemoval(uc, job, logger);
            case REMOVE_PFILES_AFTER_UPGRADE:
                return new RemovePfilesAfterUpgrade(uc, logger, job.getJobId());
            default:
                throw new IllegalArgumentException(step.name());
        }
    }
}
