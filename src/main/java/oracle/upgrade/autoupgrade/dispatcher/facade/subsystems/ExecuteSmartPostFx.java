/*
 * Runs the fixups on the CDB root through a SmartFx created once in the constructor. executeStage
 * and stopNow both wrap their single call in START/END log lines and act on that same instance.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dbchecks.pc.SmartFx;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ExecuteSmartPostFx extends BackBone implements AutoUpgAction {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final SmartFx smartFx;

    public ExecuteSmartPostFx(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.logger = logger;
        smartFx = SmartFx.newInstance(jobId, uc, logger);
    }

    @Override
    public boolean executeStage() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        smartFx.executeFixUpsOnCdbRoot();
        logger.info(lang.entxt("END"));
        return true;
    }

    /**
     * Only forwards the stop. Unlike the PDB follower stage it keeps no abort flag, so
     * executeStage still returns true if executeFixUpsOnCdbRoot returns normally after a stop.
     */
    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        smartFx.stopNow();
        logger.info(lang.entxt("END"));
    }
}
