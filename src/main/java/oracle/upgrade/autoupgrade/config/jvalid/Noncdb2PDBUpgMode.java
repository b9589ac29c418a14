/*
 * In upgrade mode, compares the release the target CDB reports with the entry's target version,
 * and records a broken rule when the two differ.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.Optional;

import oracle.commonx.config.jvalid.AbstractValidable;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * In upgrade mode a non-CDB is upgraded by the target home and then plugged into the target CDB: the
 * target CDB must run the release the non-CDB is upgraded to.
 */
public final class Noncdb2PDBUpgMode extends AbstractValidable<UpgradeConfig> {

    private Noncdb2PDBUpgMode() {
    }

    public static Noncdb2PDBUpgMode newInstance() {
        return new Noncdb2PDBUpgMode();
    }

    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
        // Deploy and the other modes fall outside this rule, as does a conversion without a target
        // CDB.
        return depMode == DeployMode.UPGRADE && uc.getWorkOption().isNonCDBConverison()
                && uc.getOptionalTargetCdb().isPresent();
    }

    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
        clearBrokenRule();
        // newInstance gives this rule no logger, so it takes one from the UpgradeSettings
        // singleton.
        Optional<String> cdbVersion = ValidSql.targetCdb(uc, "select version from sys.v_$instance;",
                UpgradeSettings.getInstance().getLogger());
        // Any non-zero result of cmpVersions fails, so a CDB on an older or on a newer release
        // than the target version breaks the rule. An empty answer, from a CDB that can't be
        // reached, passes.
        if (cdbVersion.isPresent() && UpgradeUtilities.cmpVersions(cdbVersion.get(), uc.getTargetVersion(), 0) != 0) {
            setBrokenRule("N2P_UPG_MODE_TARGET_RELEASE", uc.getTargetCdb(), cdbVersion.get(), uc.getTargetVersion(), uc.getSID());
            return false;
        }
        return true;
    }

    @Override
    public String validationSummary() {
        return lang.txt("N2P_UPG_MODE_SUMMARY");
    }
}
