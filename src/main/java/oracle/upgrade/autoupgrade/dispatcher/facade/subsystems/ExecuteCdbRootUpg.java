package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Runs the DBUPGRADE stage of a job with proactive fixups: only the root of the CDB is upgraded
 * here (the upgrade leaves the PDBs of such a job to the PDBSUPG stage, see
 * {@link ExecutePdbUpg}).
 */
public class ExecuteCdbRootUpg extends ExecuteDbUpgrade {

    /**
     * @param uc     configuration of the job
     * @param logger job logger
     * @param jobId  job id
     */
    public ExecuteCdbRootUpg(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(uc, jobId, logger, new AutoUpgrade(uc, logger, jobId));
    }
}
