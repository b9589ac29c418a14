/*
 * Abort exception for a failure enabling local undo; its single constructor requires the causing
 * throwable.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Enabling Local Undo failed")
public class UPG1420 extends AutoUpgAbortException
{
    public UPG1420(Throwable cause)
    {
        super(cause);
    }
}
