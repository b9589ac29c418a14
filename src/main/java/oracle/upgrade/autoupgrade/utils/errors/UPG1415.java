/*
 * Abort exception for a job stopped by a system shutdown or CTRL+C; its single constructor
 * requires caller text.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Database job interrupted by a system shutdown or CTRL+C")
public class UPG1415 extends AutoUpgAbortException
{
    public UPG1415(String customMsg)
    {
        super(customMsg);
    }
}
