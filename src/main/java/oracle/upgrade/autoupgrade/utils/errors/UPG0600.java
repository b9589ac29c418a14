/*
 * Aborting catch-all error that keeps the original cause; the custom message adds detail because
 * the text has no placeholders.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unexpected exception error")
public class UPG0600 extends AutoUpgAbortException
{
    public UPG0600(Throwable cause, String customMsg)
    {
        super(cause, null, customMsg);
    }
}
