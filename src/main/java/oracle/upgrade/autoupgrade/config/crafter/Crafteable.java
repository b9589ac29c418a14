package oracle.upgrade.autoupgrade.config.crafter;

import java.util.List;

import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * Works out, from the configuration file and the database, the full configuration of one entry.
 */
public interface Crafteable {

    /**
     * Fills the builder of one entry, recording the problems found.
     *
     * @param prefix  prefix of the entry
     * @param builder builder of the entry
     * @param gear    settings of the run
     */
    void craft(String prefix, UpgradeConfigBuilder builder, UpgradeSettingsGear gear);

    /**
     * @return true if no problem was found
     */
    boolean isValid();

    /**
     * @return the problems found, as shown to the user
     */
    List<String> errors();
}
