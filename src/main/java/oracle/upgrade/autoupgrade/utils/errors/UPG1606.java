/*
 * Abort exception raised when the source version cannot be upgraded to the chosen target version.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Source version cannot be upgraded to the specified target version")
public class UPG1606 extends AutoUpgAbortException {
}
