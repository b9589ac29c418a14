/*
 * Abort exception for a failure restarting the database into the mount state.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error restarting the database in mount state")
public class UPG1525 extends AutoUpgAbortException 
{
}
