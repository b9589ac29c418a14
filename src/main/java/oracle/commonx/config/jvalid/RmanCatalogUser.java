/*
 * Checks that the keystore holds an RMAN group entry for the job's SID when the configuration
 * names a recovery catalog. The rule applies only in deploy, upgrade or post-upgrade fixups modes,
 * and only when the catalog connect string is not blank and not the text N/A. A failed lookup is
 * logged and treated like a missing entry, and the rule then fails with a message naming the SID,
 * the connect string, the utility and the load password option.
 */
package oracle.commonx.config.jvalid;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.CliOption;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStoreUtils;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;

/**
 * A job whose configuration names an RMAN recovery catalog connects to it as the catalog user: the keystore
 * must hold the password of that user for the database (group RMAN of the keystore console).
 */
public final class RmanCatalogUser<CONFIG extends CommonConfig> extends AbstractValidable<CONFIG> {

    private final UpgLogger logger;

    private RmanCatalogUser(UpgLogger logger) {
        this.logger = logger;
    }

    public static <CONFIG extends CommonConfig> RmanCatalogUser<CONFIG> newInstance(UpgLogger logger) {
        return new RmanCatalogUser<>(logger);
    }

    @Override
    public boolean appliesTo(CONFIG config, DeployMode depMode) {
        final String connectString = config.getRmanCatalogConnectString();
        return depMode != null && (depMode.isDeploy() || depMode.isUpgradeOrPostFixups())
                && connectString != null && !connectString.trim().isEmpty() && !connectString.equals("N/A");
    }

    @Override
    public boolean isValidSetup(CONFIG config, DeployMode depMode) {
        clearBrokenRule();
        String user;
        try {
            // The entry is looked up by the SID of the job.
            user = KeyStoreUtils.lookUpPasswordInfo(PasswordGroup.RMAN, config.getSid());
        } catch (CommonException e) {
            // The lookup error is logged as a warning and not thrown, so the rule reports it as a
            // broken rule.
            logger.warn(e.getCustomCause(true), e);
            user = null;
        }
        if (user == null) {
            setBrokenRule("RCU_NO_CATALOG_PASSWORD", config.getSid(), config.getRmanCatalogConnectString(),
                    BootSettings.utilityName.get(), CliOption.LOAD_PASSWORD);
            logger.error(messageEN);
            return false;
        }
        // On success the SID and the value found in the keystore are logged.
        logger.info(lang.entxt("LOG_TWO_VALUES", config.getSid(), user));
        return true;
    }

    @Override
    public String validationSummary() {
        return lang.txt("RCU_SUMMARY");
    }
}
