/*
 * When a source that is not RAC is plugged into a RAC target CDB, checks that every PDB option of
 * the entry copies its files. The first option that does not records a broken rule naming the
 * entry's SID and the target CDB.
 */
package oracle.upgrade.autoupgrade.config.jvalid;

import oracle.commonx.config.jvalid.AbstractValidable;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.pojos.DBType;
import oracle.commonx.utils.pojos.RACPojo;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.PdbConversionOption;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * A database that is not clustered, plugged into a cluster CDB, can't keep its files where they are (the
 * other nodes would not see them): its PDBs must be created with a copy of their files.
 */
public final class NonClusterIntoCluster extends AbstractValidable<UpgradeConfig> {
    private final UpgLogger logger;

    private NonClusterIntoCluster(UpgLogger logger) {
        this.logger = logger;
    }

    public static NonClusterIntoCluster newInstance(UpgLogger logger) {
        return new NonClusterIntoCluster(logger);
    }

    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
        RACPojo source = uc.getSourceCluster();
        RACPojo target = uc.getTargetCluster();
        // Both clusters must be known. A source that is already RAC, or a target that is not,
        // falls outside this rule.
        return uc.getWorkOption().isPlugOperation() && source != null && target != null
                && source.getDbType() != DBType.RAC && target.getDbType() == DBType.RAC;
    }

    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
        clearBrokenRule();
        // With no PDB options the loop doesn't run and the check passes.
        for (PDBOptions options : uc.getPdbOptionMap().values()) {
            PdbConversionOption conversion = options.getConversionOption();
            // A missing conversion option fails the same way as any base option other than COPY.
            if (conversion == null || conversion.getBaseOption() != PdbConversionOption.BaseOption.COPY) {
                // The offending options are logged before failing, so the log shows which PDB
                // broke the rule.
                logger.info(lang.entxt("LOG_ONE_VALUE", options));
                setBrokenRule("NCIC_FILES_NOT_COPIED", uc.getSID(), uc.getTargetCdb());
                return false;
            }
        }
        return true;
    }

    @Override
    public String validationSummary() {
        return lang.txt("NCIC_SUMMARY");
    }
}
