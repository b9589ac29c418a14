/*
 * Abort exception for a failure creating a service during drain; its single constructor requires
 * caller text.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error creating service during drain, review log files")
public class UPG1703 extends AutoUpgAbortException
{
    public UPG1703(String customMsg)
    {
        super(customMsg);
    }
}
