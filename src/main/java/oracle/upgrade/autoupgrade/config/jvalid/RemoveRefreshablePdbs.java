/*
 * On the first execution, asks the target CDB whether a PDB already has the name of each
 * refreshable clone of the entry. It records a broken rule for the first such name it finds.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import java.util.Optional;

import oracle.commonx.config.jvalid.AbstractValidable;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * A refreshable clone is created in the target CDB by its job: on a first run, a PDB of that name left
 * in the target CDB (by an earlier run, say) must be removed first.
 */
public final class RemoveRefreshablePdbs extends AbstractValidable<UpgradeConfig> {
    private final UpgLogger logger;

    private RemoveRefreshablePdbs(UpgLogger logger) {
        this.logger = logger;
    }

    public static RemoveRefreshablePdbs newInstance(UpgLogger logger) {
        return new RemoveRefreshablePdbs(logger);
    }

    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
        // Clone-only links are plain clones and are left out. The rule applies only when at least
        // one other clone exists.
        return UpgradeSettings.getInstance().isFirstExecution() && uc.getOptionalTargetCdb().isPresent()
                && uc.getClonedDBs().stream().anyMatch(clone -> !clone.getDbLink().isCloneOnly());
    }

    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
        clearBrokenRule();
        for (ClonedDB clone : uc.getClonedDBs()) {
            // Same skip as in appliesTo, so only refreshable clones are looked up.
            if (clone.getDbLink().isCloneOnly()) {
                continue;
            }
            Optional<String> count = ValidSql.targetCdb(uc,
                    "select count(*) from sys.dba_pdbs where pdb_name = " + ValidSql.literal(clone.getName()) + ";", logger);
            // An empty answer, from a CDB not reached, passes. Any count other than "0" means a
            // PDB of that name exists.
            if (count.isPresent() && !count.get().equals("0")) {
                setBrokenRule("RRP_PDB_EXISTS", clone.getName(), uc.getTargetCdb(), uc.getSID());
                return false;
            }
        }
        return true;
    }

    @Override
    public String validationSummary() {
        return lang.txt("RRP_SUMMARY");
    }
}
