/*
 * Abort exception raised when the database cannot be opened in normal mode.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to open database in normal mode")
public class UPG1410 extends AutoUpgAbortException
{
}
