/*
 * Abort exception for a failure while flushing standby destinations, created from caller text with
 * or without a cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error occurred during the execution of steps to flush standby destinations")
public class UPG2004 extends AutoUpgAbortException
{
    public UPG2004(Throwable cause, String customMsg)
    {
        super(cause, null, customMsg);
    }

    public UPG2004(String customMsg)
    {
        // Supplies null for both cause and values, so the parent receives just the caller text
        // through its three-argument constructor.
        super(null, null, customMsg);
    }
}
