/*
 * Abort exception for a failure stopping a service during drain, created either bare or with extra
 * caller text.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error stopping service during drain, review log files")
public class UPG1707 extends AutoUpgAbortException
{
    public UPG1707()
    {
        super();
    }

    public UPG1707(String customMsg)
    {
        super(customMsg);
    }
}
