/*
 * Immutable pair of a PDB's open mode and login status, with a toString for logging; the fields
 * are package-visible for direct reads.
 */
package oracle.upgrade.autoupgrade.sysupdates.steps;

import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.PdbOpenMode;

class PdbStatus {

    final PdbOpenMode pdbOpenMode;

    final DBLoginStatus pdbLoginStatus;

    PdbStatus(PdbOpenMode pdbOpenMode, DBLoginStatus pdbLoginStatus) {
        this.pdbOpenMode = pdbOpenMode;
        this.pdbLoginStatus = pdbLoginStatus;
    }

    @Override public String toString() {
        return "PdbStatus{" + "pdbOpenMode=" + pdbOpenMode + ", pdbLoginStatus=" + pdbLoginStatus + '}';
    }
}
