/*
 * Abort exception for a failed database clone, built only by wrapping the underlying cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "There was an error during the database clone operation")
public class UPG4016 extends AutoUpgAbortException {

	public UPG4016(Throwable cause) {
		super(cause);
	}

}
