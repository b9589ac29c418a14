/*
 * Abort exception for a failure while restarting the pdbs.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error restarting the pdbs")
public class UPG1523 extends AutoUpgAbortException 
{
}
