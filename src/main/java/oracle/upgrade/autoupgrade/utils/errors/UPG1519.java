/*
 * Abort exception wrapping the cause when building the Context text file list fails during the
 * Drain phase.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "An error occurred while generating Context text file list in Drain phase")
public class UPG1519 extends AutoUpgAbortException
{
    public UPG1519(Throwable cause)
    {
        super(cause);
    }
}
