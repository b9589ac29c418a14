/*
 * Abort exception for a failed pfile copy in an UPGRADE mode job; it takes both a cause and caller
 * text, with null message values.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error copying the pfile during an UPGRADE mode job")
public class UPG1600 extends AutoUpgAbortException
{
    public UPG1600(Throwable cause, String customMsg)
    {
        super(cause, null, customMsg);
    }
}
