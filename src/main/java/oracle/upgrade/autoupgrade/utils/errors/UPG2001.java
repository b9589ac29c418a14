/*
 * Abort exception for a failure processing broker files; it has four constructors: bare, caller
 * text only, a cause with text, or a cause, values and text.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error processing broker files")
public class UPG2001 extends AutoUpgAbortException
{
    public UPG2001(String customMsg)
    {
        super(customMsg);
    }

    /**
     * Same as the three-argument form with null values; the text-only form passes no cause.
     */
    public UPG2001(Throwable cause, String customMsg)
    {
        super(cause, null, customMsg);
    }

    public UPG2001(Throwable cause, Object[] values, String customMsg)
    {
        super(cause, values, customMsg);
    }

    public UPG2001()
    {
        super();
    }
}
