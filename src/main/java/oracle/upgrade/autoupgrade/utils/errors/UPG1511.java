/*
 * Abort exception wrapping the throwable from a failed user-defined post-upgrade action; a cause
 * is required.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error during user-defined postupgrade action")
public class UPG1511 extends AutoUpgAbortException
{
    public UPG1511(Throwable cause)
    {
        super(cause);
    }
}
