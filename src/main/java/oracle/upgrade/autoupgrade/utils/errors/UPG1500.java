/*
 * Abort exception for a failed post-upgrade stage of the database.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Database post upgrade failed")
public class UPG1500 extends AutoUpgAbortException
{
}
