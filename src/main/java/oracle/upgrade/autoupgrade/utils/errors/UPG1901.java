/*
 * Abort exception wrapping the throwable from a failed user-defined preupgrade action; a cause is
 * required.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error during user-defined preupgrade action")
public class UPG1901 extends AutoUpgAbortException
{
    public UPG1901(Throwable cause)
    {
        super(cause);
    }
}
