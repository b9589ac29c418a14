/*
 * For a plug operation that imports TDE keys, checks whether the source has encrypted tablespaces.
 * If it does, the check requires the keystore to report OPEN.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.Optional;

import oracle.commonx.config.jvalid.AbstractValidable;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * A database with encrypted tablespaces that is plugged into another CDB takes its encryption keys along:
 * its keystore must be open so that they can be exported.
 */
public final class TDEKeyCheck extends AbstractValidable<UpgradeConfig> {
    private final UpgLogger logger;

    private TDEKeyCheck(UpgLogger logger) {
        this.logger = logger;
    }

    public static TDEKeyCheck newInstance(UpgLogger logger) {
        return new TDEKeyCheck(logger);
    }

    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
        // Entries set to skip TDE key import are left out.
        return uc.getWorkOption().isPlugOperation() && !uc.isSkipTdeKeyImport();
    }

    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
        clearBrokenRule();
        Optional<String> encrypted = ValidSql.source(uc,
                "select count(*) from sys.dba_tablespaces where encrypted = 'YES';", logger);
        // No answer, or a count of 0, means there are no keys to export, so the keystore is never
        // queried.
        if (!encrypted.isPresent() || encrypted.get().equals("0")) {
            return true;
        }
        String status = ValidSql.source(uc,
                "select status from sys.v_$encryption_wallet where rownum = 1;", logger).orElse("N/A");
        if (!status.equalsIgnoreCase("OPEN")) {
            setBrokenRule("TDE_KEYSTORE_NOT_OPEN", uc.getSID(), status);
            return false;
        }
        return true;
    }

    @Override
    public String validationSummary() {
        return lang.txt("TDE_KEYSTORE_SUMMARY");
    }
}
