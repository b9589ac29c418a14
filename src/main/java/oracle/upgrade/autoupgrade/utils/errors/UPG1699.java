/*
 * Abort exception raised when no error definition can be found for a failure.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error finding error definition, contact Oracle Support")
public class UPG1699 extends AutoUpgAbortException
{
}
