package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Abort exception for a failed SQL query, wrapping the underlying cause.
 */
@AutoUpgExceptionMsg(msg = "Failure running SQL query")
public class UPG5002 extends AutoUpgAbortException {

	public UPG5002(Throwable cause) {
		super(cause);
	}

}
