/*
 * Abort exception for a failure creating the preupgrade directory.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to create preupgrade directory")
public class UPG1900 extends AutoUpgAbortException
{
}
