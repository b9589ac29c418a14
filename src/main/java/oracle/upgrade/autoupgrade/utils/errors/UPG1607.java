/*
 * Abort exception for a target version that the tool does not support.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Target version is not supported by AutoUpgrade")
public class UPG1607 extends AutoUpgAbortException {
}
