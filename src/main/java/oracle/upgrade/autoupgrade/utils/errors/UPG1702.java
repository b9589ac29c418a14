/*
 * Abort exception for a failure deleting a service during drain, created bare or with caller text
 * giving details.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error deleting service during drain, review log files")
public class UPG1702 extends AutoUpgAbortException
{
    public UPG1702()
    {
        super();
    }

    public UPG1702(String customMsg)
    {
        super(customMsg);
    }
}
