package oracle.upgrade.autoupgrade.config.links.incList;

import java.util.List;

import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * Resolves the parameters of the database of an entry in the modes that start from the source
 * database (analyze, fixups, deploy, ...): the checks of the base resolver in order, then the version,
 * CDB status and inclusion list of the database go to the builder.
 */
public class DeployResolver extends Resolvable {

    /**
     * Constructor for the source database of the entry.
     *
     * @param prefix  the parameter which is being resolved.
     * @param builder the list of parameters built so far.
     * @param gear    the {@link UpgradeSettingsGear} where to retrieve objects.
     */
    public DeployResolver(String prefix, UpgradeConfigBuilder builder, UpgradeSettingsGear gear) {
        super(prefix, gear, builder, true);
    }

    /**
     * Constructor for the database the given SID key names.
     *
     * @param prefix    the parameter which is being resolved.
     * @param builder   the list of parameters built so far.
     * @param gear      the {@link UpgradeSettingsGear} where to retrieve objects.
     * @param sidKey    the key to access the SID.
     * @param useSource for indicating target or source.
     */
    public DeployResolver(String prefix, UpgradeConfigBuilder builder, UpgradeSettingsGear gear, String sidKey, boolean useSource) {
        super(prefix, gear, builder, sidKey, useSource);
    }

    /**
     * Validation of the SID and home, of the admin directories and of the database availability, then
     * the version, CDB status and inclusion list (without PDB$SEED for -preupgrade) go to the builder.
     */
    @Override
    public void resolve() {
        logger.info(this.lang.entxt("START"));
        this.validateSidAndHome();
        this.validateAdminDirs();
        this.validateDBAvailability();
        String dbVersion = this.dbValidator.findDBVersion();
        boolean isCDB = this.findCDBValue(dbVersion);
        List<Container> pdbs = this.generateList(isCDB, dbVersion, this.gear.getPreupgrade() != null);
        this.updateBuilder(dbVersion, isCDB, pdbs);
        logger.info(this.lang.entxt("END"));
    }
}
