/*
 * Asks the target CDB for its status, and records a broken rule naming the CDB, its home and the
 * status when it is not OPEN.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import oracle.commonx.config.jvalid.AbstractValidable;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * A job that plugs into a target CDB (deploy and upgrade modes) needs that CDB open.
 */
public final class TargetCDBAvailability extends AbstractValidable<UpgradeConfig> {
    /**
     * Gear of the run, used here only for its logger.
     */
    private final UpgradeSettingsGear gear;

    private TargetCDBAvailability(UpgradeSettingsGear gear) {
        this.gear = gear;
    }

    public static TargetCDBAvailability newInstance(UpgradeSettingsGear gear) {
        return new TargetCDBAvailability(gear);
    }

    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
        // A null mode never applies. Apart from the deploy modes, only UPGRADE does.
        return uc.getOptionalTargetCdb().isPresent() && depMode != null
                && (depMode.isDeploy() || depMode == DeployMode.UPGRADE);
    }

    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
        clearBrokenRule();
        // A missing status counts as CLOSED, so a CDB that can't be reached fails here. The rules
        // that query through ValidSql do the opposite and let an empty answer pass.
        DBStatus status = CommonDatabase.useTargetCDB(uc, gear.getLogger()).queryDbStatus(null, null)
                .orElse(DBStatus.CLOSED);
        if (status != DBStatus.OPEN) {
            setBrokenRule("TCA_TARGET_CDB_NOT_AVAILABLE", uc.getTargetCdb(), uc.getTargetHome(), status);
            return false;
        }
        return true;
    }

    @Override
    public String validationSummary() {
        return lang.txt("TCA_SUMMARY");
    }
}
