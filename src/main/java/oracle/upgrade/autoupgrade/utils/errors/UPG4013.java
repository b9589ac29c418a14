/*
 * Abort exception for a failed PDB refresh stop, built only by wrapping the SQLException behind
 * it.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import java.sql.SQLException;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error on PDB refresh stop operation")
public class UPG4013 extends AutoUpgAbortException {

	public UPG4013(SQLException error) {
		super(error);
	}

}
