/*
 * Abort exception for a failed spfile parameter removal, built without arguments.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to remove spfile parameter")
public class UPG3104 extends AutoUpgAbortException {

}
