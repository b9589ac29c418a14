package oracle.upgrade.autoupgrade.config.pdbs;

import java.util.Collections;
import java.util.Map;

import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.commons.pojos.PDBOptions;

/**
 * Works out, for the work option of a configuration, the options of each PDB it moves or
 * upgrades.
 */
public interface PDBConfigurable {

    /**
     * @return the options of each PDB, in the order of the configuration
     */
    Map<Container, PDBOptions> execute();

    /**
     * @return the clone each PDB is made from; none unless the work option clones
     */
    default Map<Container, ClonedDB> executeClones() {
        return Collections.emptyMap();
    }
}
