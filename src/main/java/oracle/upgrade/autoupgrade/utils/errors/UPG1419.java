/*
 * Abort exception for a job killed during an abort or restore; its single constructor requires
 * caller text.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Database job has been killed during an abort or restore")
public class UPG1419 extends AutoUpgAbortException
{
    public UPG1419(String customMsg)
    {
        super(customMsg);
    }
}
