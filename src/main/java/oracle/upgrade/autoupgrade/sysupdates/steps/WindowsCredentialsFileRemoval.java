/*
 * Post-upgrade step that deletes the local Windows credentials file through
 * WindowsLocalCredentialsDeleter.validateAndDelete and records the outcome. executeStep sets
 * fileRemovalStatus to SUCCESS, or on a WIN102 to FAILURE with the exception kept, and then
 * rethrows it as an AutoUpgException. getDetails and getENDetails read those two fields to build
 * the localized or English report, so they reflect the last run of executeStep.
 */
package oracle.upgrade.autoupgrade.sysupdates.steps;

import oracle.commons.utils.errors.WIN102;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsLocalCredentialsDeleter;
import oracle.upgrade.autoupgrade.postupgrade.PostActions;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Post upgrade step to remove the local credentials file in windows
 */
public class WindowsCredentialsFileRemoval extends BackBone implements PostUpgradeStep {
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();
    /**
     * PENDING until executeStep finishes; its enum name is also the key used to translate the
     * status in the details text.
     */
    private PostActions.PostStatus fileRemovalStatus = PostActions.PostStatus.PENDING;
    /**
     * Set only together with FAILURE; the details methods read it only in that case.
     */
    private Exception removeCredentialException;

    public WindowsCredentialsFileRemoval(UpgradeConfig uc, UpgradeJob job, UpgLogger logger) {
        super(job.getJobId());
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        logger.info(lang.entxt("START"));

        WindowsLocalCredentialsDeleter windowsLocalCredentialsDeleter = new WindowsLocalCredentialsDeleter(this.uc, job.getJobId(), logger);
        try {
            windowsLocalCredentialsDeleter.validateAndDelete();
            fileRemovalStatus = PostActions.PostStatus.SUCCESS;
        } catch (WIN102 e) {
            fileRemovalStatus = PostActions.PostStatus.FAILURE;
            removeCredentialException = e;
            throw AutoUpgException.convertToUpgrade(e);
        }

        logger.info(lang.entxt("END"));
    }

    @Override
    public String getMessage() {
        return lang.entxt("WCFR_1");
    }

    @Override
    public String getDetails() {
        // FAILURE selects the template that adds the exception text; SUCCESS and PENDING use the
        // template without it.
        String details = this.fileRemovalStatus == PostActions.PostStatus.FAILURE ?
                lang.txt("WCFR_STATUS_DETAILS", uc.getDbName(), lang.txt(this.fileRemovalStatus.name()), removeCredentialException.toString()) :
                lang.txt("WCFR_STATUS_DETAILS_NONE", uc.getDbName(), lang.txt(this.fileRemovalStatus.name()));
        return details;
    }

    @Override
    public String getENDetails() {
        String details = this.fileRemovalStatus == PostActions.PostStatus.FAILURE ?
                lang.entxt("WCFR_STATUS_DETAILS", uc.getDbName(), lang.entxt(this.fileRemovalStatus.name()), removeCredentialException.toString()) :
                lang.entxt("WCFR_STATUS_DETAILS_NONE", uc.getDbName(), lang.entxt(this.fileRemovalStatus.name()));
        return details;
    }
}
