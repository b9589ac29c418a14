/*
 * Abort exception for a failure while restarting the database.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error restarting the database")
public class UPG1516 extends AutoUpgAbortException 
{
}
