/*
 * Extends the rerun exception rather than the abort exception, for a failed restore of database
 * state.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error restoring the database state")
public class UPG1513 extends AutoUpgRerunException
{
}
