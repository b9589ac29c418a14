/*
 * Abort exception for a failed open of the database in the target home, created bare or with extra
 * caller text.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Opening database in the target home failed")
public class UPG1401  extends AutoUpgAbortException
{
    public UPG1401()
    {
        super();
    }

    public UPG1401(String customMsg)
    {
        super(customMsg);
    }
}
