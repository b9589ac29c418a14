/*
 * Abort exception for failure to open the PDB in upgrade mode, built without arguments.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "It was not possible to open the PDB in upgrade mode")
public class UPG4012 extends AutoUpgAbortException {
	
}
