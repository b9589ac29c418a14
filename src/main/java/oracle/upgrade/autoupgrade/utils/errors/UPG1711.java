/*
 * Abort exception for a failure deferring the standby in the Drain phase, with four constructors:
 * bare, text only, cause only, or a cause with text and null message values.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "An error occurred while deferring Standby in Drain phase")
public class UPG1711 extends AutoUpgAbortException
{
    public UPG1711()
    {
        super();
    }

    public UPG1711(String msg)
    {
        super(msg);
    }

    public UPG1711(Throwable cause)
    {
        super(cause);
    }

    public UPG1711(Throwable cause, String customMsg)
    {
        super(cause, null, customMsg);
    }
}
