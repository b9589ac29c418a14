/*
 * Aborting error raised while a job's failure is being handled; the cause is kept and the custom
 * message adds detail.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Internal error while handling the failure of a job")
public class UPG1006 extends AutoUpgAbortException
{
    public UPG1006(String customMsg, Throwable cause)
    {
        super(cause, null, customMsg);
    }
}
