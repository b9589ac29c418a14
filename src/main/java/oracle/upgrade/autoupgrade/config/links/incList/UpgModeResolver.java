/*
 * Resolves the target database for the upgrade modes by running the shared checks of the base
 * resolver in a fixed order. It then stores the version, CDB status, inclusion list and target
 * values in the builder.
 */
package oracle.upgrade.autoupgrade.config.links.incList;

import java.util.List;

import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * Resolves the parameters of the target database in the upgrade modes.
 */
public class UpgModeResolver extends Resolvable {

    /**
     * Standard constructor for target database.
     *
     * @param prefix  the parameter which is being resolved.
     * @param builder the list of parameters built so far.
     * @param gear    the {@link UpgradeSettingsGear} where to retrieve objects.
     */
    public UpgModeResolver(String prefix, UpgradeConfigBuilder builder, UpgradeSettingsGear gear) {
        // Passing false selects the target home, TNS and LDAP keys, with the sid key of this
        // prefix.
        super(prefix, gear, builder, false);
    }

    /**
     * The resolution of the given target configuration, which is a combination
     * of validation of the SID and home, validation of the admin directories,
     * validation of the database availability, calculation of the inclusion list
     * out of the target database metadata, and the insertion of such information
     * into the builder.
     */
    @Override
    public void resolve() {
        logger.info(this.lang.entxt("START"));
        // The SID, home and directory checks run before the availability check, and the version
        // must be known before the CDB query, which takes it as input.
        this.validateSidAndHome();
        this.validateAdminDirs();
        this.validateDBAvailability();
        String dbVersion = this.dbValidator.findDBVersion();
        boolean isCDB = this.findCDBValue(dbVersion);
        // isPreupgrade is passed as false; a non-CDB yields an empty list here.
        List<Container> pdbs = this.generateList(isCDB, dbVersion, false);
        this.updateBuilder(dbVersion, isCDB, pdbs);
        logger.info(this.lang.entxt("END"));
    }

}
