package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.errors.JobAbortRequest;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dbupgrade.UpgradeStatus;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.errors.UPG1400;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Runs the DBUPGRADE stage: the upgrade (or release update patching) of the database with the
 * target home's catctl.pl (or datapatch), its progress followed from the database and the logs.
 */
public class ExecuteDbUpgrade extends BackBone implements AutoUpgAction {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final AutoUpgrade dbUpgrade;
    private volatile boolean stageAbort = false;

    /**
     * @param uc        configuration of the job
     * @param jobId     job id
     * @param logger    job logger
     * @param dbUpgrade the upgrade of the job
     */
    public ExecuteDbUpgrade(UpgradeConfig uc, int jobId, UpgLogger logger, AutoUpgrade dbUpgrade) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
        this.dbUpgrade = dbUpgrade;
    }

    @Override
    public boolean executeStage() throws CommonException {
        logger.info(lang.entxt("START"));
        final UpgradeStatus status = dbUpgrade.runUpgrade();
        if (stageAbort) {
            throw new JobAbortRequest();
        }
        if (status.getStatus() != 0) {
            final String msg = uc.isRunRu() ? "PATCH_FAILED" : "UPGRADE_FAILED";
            final UPG1400 upg1400 = new UPG1400(lang.txt(msg, uc.getDbName()));
            upg1400.setStatusReason(status.getStatusReason());
            upg1400.setStatusInfo(status.getStatusInfo());
            throw upg1400;
        }
        logger.info(lang.entxt("END"));
        return true;
    }

    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        stageAbort = true;
        dbUpgrade.stopNow();
        logger.info(lang.entxt("END"));
    }
}
