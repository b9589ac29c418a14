/*
 * Abort exception for a failed database command, created bare, with caller text alone, or with a
 * cause plus text and null message values.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error executing a database command")
public class UPG1604 extends AutoUpgAbortException
{
    public UPG1604()
    {
        super();
    }

    public UPG1604(Throwable cause, String customMsg)
    {
        super(cause, null, customMsg);
    }

    public UPG1604(String customMsg)
    {
        super(customMsg);
    }
}
