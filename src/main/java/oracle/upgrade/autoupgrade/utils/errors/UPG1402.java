/*
 * Abort exception for a database that will not open in normal mode in the target home, created
 * bare or with caller text.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Opening database for normal mode in the target home failed")
public class UPG1402 extends AutoUpgAbortException
{
    public UPG1402()
    {
        super();
    }

    public UPG1402(String customMsg)
    {
        super(customMsg);
    }
}
