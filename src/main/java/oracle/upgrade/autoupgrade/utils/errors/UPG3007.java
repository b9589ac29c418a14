/*
 * Abort exception raised when the user requests an abort of the noncdbtopdb task.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg( msg = "User requested an abort of the noncdbtopdb task")
public class UPG3007 extends AutoUpgAbortException
{
}
