/*
 * Runs the post steps used in patching. It validates PDB status directly unless the upgrade is
 * distributed, then delegates to a fresh DeploySystemUpdates for executeNormalModeSteps and
 * records success through it. CommonException from that call is converted to AutoUpgException, and
 * a pending stop request is raised only once all of this work is done.
 */
package oracle.upgrade.autoupgrade.sysupdates;

import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.UserAbortRequest;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.sysupdates.steps.ValidatePdbStatus;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Run the PostUpgrade steps used in patching
 *
 */
public class DeploySystemUpdatesPatch extends BackBone implements AutoUpgAction {


    private volatile boolean stop = false;

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final int jobId;
    private final Language lang = Language.getInstance();


    /**
     * Constructor
     * @param uc Upgrade Configuration
     * @param logger Stage Logger
     */
    public DeploySystemUpdatesPatch(UpgradeConfig uc, UpgLogger logger, int jobId)
    {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
        this.jobId = jobId;
    }



    @Override
    public boolean executeStage() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // The delegate builds its own stage logger and factory from the same configuration and job
        // id.
        DeploySystemUpdates deploySystemUpdates = new DeploySystemUpdates(uc, logger, jobId);
        ValidatePdbStatus validatePdbStatus =new ValidatePdbStatus(uc, logger, getJob());

        if (!UpgradeUtilities.isDistributedUpgrade(uc)) {
            validatePdbStatus.executeStep();
        }
        try {
            deploySystemUpdates.executeNormalModeSteps();
        } catch (CommonException e) {
            // Converts the exception so that the method keeps its AutoUpgException signature.
            throw AutoUpgException.convertToUpgrade(e);
        }
        deploySystemUpdates.writeStatusSuccess();
        logger.info(lang.entxt("STOP"));
        // Checked after success has been written, so an abort is reported only after every step
        // has already completed.
        if (stop) {
            throw new UserAbortRequest();
        }
        return true;
    }



    @Override
    public void stopNow() {
        logger.info(lang.entxt("AUSU_M3"));
        this.stop = true;
    }




}
