/*
 * Abort exception for a failed copy of the spfile or init file on a standby database, with the
 * same four constructor shapes: bare, text, cause with text, or cause with values and text.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "An error occurred when copying the spfile or init file in a standby database")
public class UPG2002 extends AutoUpgAbortException
{
    public UPG2002(String customMsg)
    {
        super(customMsg);
    }

    /**
     * Passes null values, so the parent gets only the cause and the caller text.
     */
    public UPG2002(Throwable cause, String customMsg)
    {
        super(cause, null, customMsg);
    }

    public UPG2002(Throwable cause, Object[] values, String customMsg)
    {
        super(cause, values, customMsg);
    }

    public UPG2002()
    {
        super();
    }
}
