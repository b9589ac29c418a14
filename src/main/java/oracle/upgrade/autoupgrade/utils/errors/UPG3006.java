/*
 * Abort exception for a failure while starting the database.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error starting the database")
public class UPG3006 extends AutoUpgAbortException
{
}
