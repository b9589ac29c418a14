/*
 * Abort exception for a failed noncdbtopdb task, created bare, wrapping a cause, or with a cause
 * plus caller text and null message values.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error executing noncdbtopdb task")
public class UPG3000 extends AutoUpgAbortException
{
    public UPG3000(Throwable cause)
    {
        super(cause);
    }

    public UPG3000(Throwable cause, String msg)
    {
        super(cause, null, msg);
    }

    public UPG3000()
    {
        super();
    }
}
