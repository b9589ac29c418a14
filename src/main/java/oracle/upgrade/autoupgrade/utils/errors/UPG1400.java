/*
 * Aborting upgrade failure that can be built bare, with a custom message, or with a cause and a
 * message; it fills no placeholders.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Database upgrade failed")
public class UPG1400 extends AutoUpgAbortException
{
    public UPG1400()
    {
        super();
    }

    public UPG1400(String customMsg)
    {
        super(customMsg);
    }

    public UPG1400(Throwable cause, String customMsg)
    {
        super(cause, null, customMsg);
    }
}
