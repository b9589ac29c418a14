package oracle.upgrade.autoupgrade.dbupgrade;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Entry point of the database upgrade (or release update patching) of a job. The upgrade itself
 * ({@link DbUpgrade}) is set up when it starts, as it prepares its files for the run.
 */
public final class AutoUpgrade implements Stoppable {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final int jobId;
    private volatile DbUpgrade dbUpgrade = null;
    private volatile boolean stopped = false;

    /**
     * @param uc     configuration of the job
     * @param logger logger
     * @param jobId  job id
     */
    public AutoUpgrade(final UpgradeConfig uc, final UpgLogger logger, final int jobId) {
        this.uc = uc;
        this.logger = logger;
        this.jobId = jobId;
    }

    /**
     * Runs the upgrade of the database
     *
     * @return the status of the upgrade, 0 on success
     * @throws AutoUpgException if the upgrade fails
     */
    public UpgradeStatus runUpgrade() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        if (stopped) {
            logger.info(lang.entxt("STOP"));
            return new UpgradeStatus(1);
        }
        dbUpgrade = new DbUpgrade(uc, logger, jobId);
        if (stopped) {
            logger.info(lang.entxt("STOP"));
            return new UpgradeStatus(1);
        }
        final UpgradeStatus status = dbUpgrade.upgradeStartUp();
        logger.info(lang.entxt("LOG_ONE_VALUE", status.getStatus()));
        logger.info(lang.entxt("STOP"));
        return status;
    }

    @Override
    public void stopNow() {
        stopped = true;
        final DbUpgrade running = dbUpgrade;
        if (running != null) {
            running.stopNow();
        }
    }
}
