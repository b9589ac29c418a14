/*
 * Extends the rerun exception rather than the abort exception, for a failure changing the source
 * database state.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error changing the source database state")
public class UPG1708 extends AutoUpgRerunException
{
}
