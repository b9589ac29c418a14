/*
 * Abort exception reporting that a PDB job ended with errors.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "PDB job failed with errors")
public class UPG1417 extends AutoUpgAbortException
{
}
