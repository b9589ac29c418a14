/*
 * Raises the COMPATIBLE parameter as a post-upgrade step when the configuration asks for it,
 * delegating the work to RaiseCompatible and keeping its result and error text for the detail
 * messages. Until executeStep runs, the status is PENDING and the details report that.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.postupgrade.PostActions.PostStatus;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Raises the COMPATIBLE parameter after the pfile has been applied.
 *
 */
public class UpdateCompatibleAfterPfile extends BackBone implements PostUpgradeStep {

    private final UpgradeConfig uc;

    private final UpgLogger logger;

    private PostStatus UpdateCompatibleStatus = PostStatus.PENDING;
    private String errorMsg = "";

    public UpdateCompatibleAfterPfile(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // nothing to do unless compatible is to be raised
        if (uc.isRaiseCompatible()) {
            RaiseCompatible compatible = new RaiseCompatible(uc, logger);
            // The boolean from raiseCompatible becomes the status, and the status name is stored
            // in the job context under COMPATIBLE_PARAMETER_TASK. When no raise is requested, the
            // step counts as SUCCESS and no context entry is written.
            UpdateCompatibleStatus = compatible.raiseCompatible()
                    ? PostStatus.SUCCESS : PostStatus.FAILURE;
            errorMsg = compatible.getErrorMsg();
            addJobContext(ContextValues.COMPATIBLE_PARAMETER_TASK, String.valueOf(UpdateCompatibleStatus));
        } else {
            UpdateCompatibleStatus = PostStatus.SUCCESS;
        }
        logger.info(lang.entxt("STOP"));
    }

    @Override
    public String getMessage() {
        return lang.txt("COMPA_MSG");
    }

    @Override
    public String getDetails() {
        String details;

        // errorMsg starts empty and is filled only from RaiseCompatible, so only a FAILURE shows a
        // message; PENDING and SUCCESS use the NONE template.
        if (UpdateCompatibleStatus == PostStatus.FAILURE) {
            details = lang.txt("COMPA_DETAILS",
                    uc.getDbName(), lang.txt(UpdateCompatibleStatus.name()), errorMsg);
        } else {
            details = lang.txt("COMPA_DETAILS_NONE",
                    uc.getDbName(), lang.txt(UpdateCompatibleStatus.name()));
        }
        return details;
    }

    @Override
    public String getENDetails() {
        String details;

        // Same choice as getDetails, but every text and the status name go through lang.entxt.
        if (UpdateCompatibleStatus == PostStatus.FAILURE) {
            details = lang.entxt("COMPA_DETAILS",
                    uc.getDbName(), lang.entxt(UpdateCompatibleStatus.name()), errorMsg);
        } else {
            details = lang.entxt("COMPA_DETAILS_NONE",
                    uc.getDbName(), lang.entxt(UpdateCompatibleStatus.name()));
        }
        return details;
    }
}
