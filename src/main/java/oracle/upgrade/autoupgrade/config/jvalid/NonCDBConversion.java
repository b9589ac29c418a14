/*
 * Asks the target CDB of a non-CDB conversion whether it is a container database, and records a
 * broken rule when the answer is anything but YES.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.Optional;

import oracle.commonx.config.jvalid.AbstractValidable;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * A non-CDB turned into a PDB is plugged into its target CDB: that database must be a container
 * database.
 */
public final class NonCDBConversion extends AbstractValidable<UpgradeConfig> {
    private final UpgLogger logger;

    private NonCDBConversion(UpgLogger logger) {
        this.logger = logger;
    }

    public static NonCDBConversion newInstance(UpgLogger logger) {
        return new NonCDBConversion(logger);
    }

    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
        // The rule is left out unless the configuration names a target CDB; without one there is
        // nothing to query.
        return uc.getWorkOption().isNonCDBConverison() && uc.getOptionalTargetCdb().isPresent();
    }

    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
        clearBrokenRule();
        Optional<String> isCdb = ValidSql.targetCdb(uc, "select cdb from sys.v_$database;", logger);
        // An empty answer, from a CDB that can't be reached or returns no row, passes; only a
        // definite answer other than YES, such as NO, fails.
        if (isCdb.isPresent() && !isCdb.get().equalsIgnoreCase("YES")) {
            setBrokenRule("NCC_TARGET_NOT_CDB", uc.getTargetCdb(), uc.getSID());
            return false;
        }
        return true;
    }

    @Override
    public String validationSummary() {
        return lang.txt("NCC_SUMMARY");
    }
}
