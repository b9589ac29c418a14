/*
 * Abort exception for a failed approot_to_pdb.sql run, built only with a caller-supplied custom
 * message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error running approot_to_pdb.sql script")
public class UPG3010 extends AutoUpgAbortException {

    public UPG3010(String customMsg) {
        super(customMsg);
    }

}
