/*
 * Abort exception for a failed spfile backup in the Drain phase, created either bare or wrapping
 * the underlying cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "An error occurred while backing up spfile in Drain phase")
public class UPG1712 extends AutoUpgAbortException
{
    public UPG1712()
    {
        super();
    }

    public UPG1712(Throwable cause)
    {
        super(cause);
    }
}
