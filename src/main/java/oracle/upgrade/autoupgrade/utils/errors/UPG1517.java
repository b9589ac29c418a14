/*
 * Abort exception for a failure recreating the final spfile; its single constructor requires the
 * causing throwable.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error recreating the final spfile")
public class UPG1517 extends AutoUpgAbortException
{
    public UPG1517(Throwable cause)
    {
        super(cause);
    }
}
