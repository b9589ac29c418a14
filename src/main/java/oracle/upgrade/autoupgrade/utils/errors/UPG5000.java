/*
 * Abort exception for a pluggable database that is not refreshable, built without arguments.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The specified pluggable database is not refreshable")
public class UPG5000 extends AutoUpgAbortException {
	/**
	 * Fixing the ID keeps Java serialization from deriving one from the class shape.
	 */
	private static final long serialVersionUID = 3926031586709192768L;

}
