/*
 * Post-upgrade step that removes the database's Windows service, but only on Windows when the
 * configured Windows credential is the literal N/A; otherwise it just logs a notice. It keeps no
 * outcome state, so its message and details texts are fixed.
 */
package oracle.upgrade.autoupgrade.sysupdates.steps;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispUtils;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class WindowsServiceRemoval extends BackBone implements PostUpgradeStep {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public WindowsServiceRemoval(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void executeStep() throws CommonException {
        // Both conditions must hold; on any other platform, or with any other credential value,
        // the step logs WSR_M3 in English and localized form and does nothing else.
        if (Constants.IS_WINDOWS && uc.getWinCredential().equals("N/A")) {
            logger.info(lang.entxt("START"));
            // Database.useTarget with the job's stage name supplies the handle that the service
            // deletion acts on.
            Database database = Database.useTarget(logger, uc, getJob().getStageName());
            DispUtils.deleteWindowsService(database, uc, logger, getJob().getJobId(), false);
            logger.info(lang.entxt("END"));
            return;
        }
        logger.info(lang.entxt("WSR_M3"), lang.txt("WSR_M3"));
    }

    @Override
    public String getMessage() {
        return lang.entxt("WSR_M2");
    }

    @Override
    public String getDetails() {
        return lang.txt("WSR_M1");
    }

    @Override
    public String getENDetails() {
        return lang.entxt("WSR_M1");
    }
}
