/*
 * Abort exception for a failure running the noncdb_to_pdb.sql script; its single constructor
 * requires caller text.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error running noncdb_to_pdb.sql script")
public class UPG3005 extends AutoUpgAbortException
{
    public UPG3005(String customMsg)
    {
        super(customMsg);
    }
}
