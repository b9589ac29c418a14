/*
 * Aborting error for an unexpected runtime failure: the stage, database name and error details
 * replace {0}, {1} and {2}, and the cause is kept.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unexpected runtime exception in stage {0} of database {1}: {2}")
public class UPG1005 extends AutoUpgAbortException
{
    public UPG1005(String stage, String dbName, String errorDetails, Throwable cause)
    {
        super(cause, new String[]{stage, dbName, errorDetails}, null);
    }
}
