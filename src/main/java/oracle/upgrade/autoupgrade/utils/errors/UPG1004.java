/*
 * Aborting error for a job stopped by an abort request: the job id replaces {0} and the cause is
 * kept.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Job {0} was stopped by an abort request")
public class UPG1004 extends AutoUpgAbortException
{
    public UPG1004(String jobId, Throwable cause)
    {
        super(cause, new String[]{jobId}, null);
    }
}
