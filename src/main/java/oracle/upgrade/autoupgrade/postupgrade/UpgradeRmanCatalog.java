/*
 * Upgrades the RMAN catalog as a post-upgrade step through Utilities.upgradeRmanCatalog, records
 * SUCCESS or FAILURE along with the failing exception, and builds detail messages from them. A
 * failure is both recorded and rethrown, so the caller sees the error while getDetails can still
 * describe it.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.PostActions.PostStatus;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1515;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Upgrades the RMAN catalog.
 *
 */
public class UpgradeRmanCatalog implements PostUpgradeStep {

    private final Language lang;
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private final UpgradeJob job;

    /**
     * PENDING from the constructor until executeStep finishes. FAILURE is set only together with
     * upgradeRmanCatalogException, which the failure branch of getDetails dereferences.
     */
    private PostStatus upgradeRmanCatalogStatus;
    private Exception upgradeRmanCatalogException;

    /**
     *
     * @param upgcfg a configuration for the current job
     * @param logger logger
     * @param job current upgrade job
     */
    public UpgradeRmanCatalog(UpgradeConfig upgcfg, UpgLogger logger, UpgradeJob job) {
        lang = Language.getInstance();
        upgradeRmanCatalogStatus = PostStatus.PENDING;
        this.upgcfg = upgcfg;
        this.logger = logger;
        this.job = job;
    }

    /**
     * Triggers the RMAN catalog upgrade.
     *
     * @throws oracle.upgrade.autoupgrade.utils.errors.AutoUpgException
     * wrapped as UPG1515 when the catalog upgrade fails
     */
    @Override
    public void executeStep() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("UPGRADERMAN_MSG"));
        try {
            Utilities.upgradeRmanCatalog(upgcfg, logger);
        } catch (CommonException e) {
            upgradeRmanCatalogStatus = PostStatus.FAILURE;
            upgradeRmanCatalogException = e;
            throw (UPG1515)new UPG1515(e).setStatusErrorMsg(lang.txt("EXCEPTION_ERROR"));
        }
        // Reached only when the catalog upgrade returns without a CommonException.
        upgradeRmanCatalogStatus = PostStatus.SUCCESS;
        logger.info(lang.entxt("END"));
    }

    @Override
    public String getMessage() {
        return lang.txt("UPGRADERMAN_MSG");
    }

    @Override
    public String getDetails() {
        String details;
        // The failure details take the exception's toString, which gives its class name followed
        // by its message.
        if (upgradeRmanCatalogStatus == PostStatus.FAILURE) {
            details = lang.txt("UPGRADERMAN_DETAILS",
                    upgcfg.getDbName(), lang.txt(upgradeRmanCatalogStatus.name()),
                    upgradeRmanCatalogException.toString());
        } else {
            details = lang.txt("UPGRADERMAN_DETAILS_NONE",
                    upgcfg.getDbName(), lang.txt(upgradeRmanCatalogStatus.name())
            );
        }
        return details;
    }

    @Override
    public String getENDetails() {
        String details;
        // Same as getDetails, but every text and the status name go through lang.entxt.
        if (upgradeRmanCatalogStatus == PostStatus.FAILURE) {
            details = lang.entxt("UPGRADERMAN_DETAILS",
                    upgcfg.getDbName(), lang.entxt(upgradeRmanCatalogStatus.name()),
                    upgradeRmanCatalogException.toString());
        } else {
            details = lang.entxt("UPGRADERMAN_DETAILS_NONE",
                    upgcfg.getDbName(), lang.entxt(upgradeRmanCatalogStatus.name())
            );
        }
        return details;
    }
}
