/*
 * Abort exception for a failed TDE context load, built only with no arguments.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Loading TDE context failed")
public class UPG3011 extends AutoUpgAbortException {

}
