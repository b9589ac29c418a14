/*
 * Abort exception for an error hit during the upgrade, using the default constructor.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error occurred during upgrade")
public class UPG1413 extends AutoUpgAbortException
{
}
