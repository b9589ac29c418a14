/*
 * Aborting error for a database whose status the deploy mode does not accept: the four arguments,
 * in order, are the replacements for {0} to {3}.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import java.util.List;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Database {0} is in status {1}; the {2} mode requires one of the following status: {3}")
public class CON4001 extends AutoUpgAbortException
{
    public CON4001(String oracleSid, Object dbStatus, Object deployMode, List<?> allowedStatusList)
    {
        super(null, new Object[]{oracleSid, dbStatus, deployMode, allowedStatusList}, null);
    }
}
