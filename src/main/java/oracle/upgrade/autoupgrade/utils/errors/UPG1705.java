/*
 * Abort exception for a failure changing a service's owner during drain; its single constructor
 * requires caller text.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error changing service owner during drain, review log files")
public class UPG1705 extends AutoUpgAbortException 
{
    public UPG1705(String customMsg)
    {
        super(customMsg);
    }
}
