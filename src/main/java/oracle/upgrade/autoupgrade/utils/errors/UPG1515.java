/*
 * Extends the rerun exception rather than the abort exception, wrapping the cause of a failure
 * dropping the GRP.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error dropping the GRP")
public class UPG1515 extends AutoUpgRerunException 
{
    public UPG1515(Throwable cause)
    {
        super(cause);
    }
}
