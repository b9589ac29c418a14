/*
 * Abort exception for a failure stopping redo apply, built from caller text, from a cause with
 * text, or from a cause, message values and text.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "An error occurred while stopping redo apply")
public class UPG2000 extends AutoUpgAbortException
{
    public UPG2000(String customMsg)
    {
        super(customMsg);
    }

    /**
     * Supplies null for the message values, so the parent receives only the cause and caller text.
     */
    public UPG2000(Throwable cause, String customMsg)
    {
        super(cause, null, customMsg);
    }

    public UPG2000(Throwable cause, Object[] values, String customMsg)
    {
        super(cause, values, customMsg);
    }
}
