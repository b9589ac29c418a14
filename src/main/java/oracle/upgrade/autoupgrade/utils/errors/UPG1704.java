/*
 * Abort exception for a failure while commenting a service during drain; its single constructor
 * takes caller text.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error commenting service during drain, review log files")
public class UPG1704 extends AutoUpgAbortException
{
    public UPG1704(String customMsg)
    {
        super(customMsg);
    }
}
