package oracle.upgrade.autoupgrade.config.pdbs;

import java.util.Collections;
import java.util.Map;

import oracle.commonx.pojos.Container;
import oracle.upgrade.commons.pojos.PDBOptions;

/**
 * The PDB options of a database upgraded in place: its PDBs stay where they are, so none of them
 * needs options of its own.
 */
public final class StandardProcessor implements PDBConfigurable {

    @Override
    public Map<Container, PDBOptions> execute() {
        return Collections.emptyMap();
    }
}
