/*
 * Abort exception for a PDB left closed or opened restricted after noncdb_to_pdb.sql runs, built
 * with a custom message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "After running noncdb_to_pdb.sql, the pdb was "
        + "closed or was opened in restricted mode")
public class UPG3009 extends AutoUpgAbortException {

    public UPG3009(String customMsg) {
        super(customMsg);
    }
}
