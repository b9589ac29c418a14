/*
 * Abort exception for a failure starting a service during drain, created either bare or with extra
 * caller text.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error starting service during drain, review log files")
public class UPG1706 extends AutoUpgAbortException
{
    public UPG1706()
    {
        super();
    }

    public UPG1706(String customMsg)
    {
        super(customMsg);
    }
}
