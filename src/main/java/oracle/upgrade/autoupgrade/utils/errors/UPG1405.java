/*
 * Abort exception for an interrupted database job; it declares no constructors, so only the
 * default one exists.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Database job was interrupted")
public class UPG1405 extends AutoUpgAbortException
{
}
