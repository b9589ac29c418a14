/*
 * Abort exception for a failed upgrade run; it declares no constructors, so only the default one
 * exists.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error running upgrade")
public class UPG1404 extends AutoUpgAbortException
{
}
