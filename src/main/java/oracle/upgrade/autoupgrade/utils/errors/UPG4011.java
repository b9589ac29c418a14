/*
 * Abort exception for a failed database refresh, built only by wrapping the underlying cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "There was an error during the database refresh operation")
public class UPG4011 extends AutoUpgAbortException {

	public UPG4011(Throwable cause) {
		super(cause);
	}

}
