/*
 * Abort exception wrapping the cause of a failed PDB operation during drain; a cause is required.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error during PDB operation in drain")
public class UPG1710 extends AutoUpgAbortException
{
    public UPG1710(Throwable cause)
    {
        super(cause);
    }
}
