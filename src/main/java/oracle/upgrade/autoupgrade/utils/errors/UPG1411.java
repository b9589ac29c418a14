/*
 * Abort exception for a catctl.pl and catctl.pm version mismatch; there is no bare constructor, so
 * callers must supply text.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Invalid version of catctl.pl and catctl.pm")
public class UPG1411 extends AutoUpgAbortException
{
    public UPG1411(String customMsg)
    {
        super(customMsg);
    }
}
