/*
 * Abort exception for a failed database query, using the default constructor.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to query database")
public class UPG1412 extends AutoUpgAbortException
{
}
