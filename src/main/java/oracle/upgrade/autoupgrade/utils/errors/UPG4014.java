/*
 * Abort exception raised when the source database or PDB is not read-only, built without
 * arguments.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The source database or PDB needs to be read-only")
public class UPG4014 extends AutoUpgAbortException {
	
}
