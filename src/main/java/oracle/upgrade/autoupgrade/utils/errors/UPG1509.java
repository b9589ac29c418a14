/*
 * Abort exception for a failed copy of the wallet files, created either wrapping the underlying
 * cause or with no details.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error copying the wallet files")
public class UPG1509 extends AutoUpgAbortException
{
    public UPG1509(Throwable cause)
    {
        super(cause);
    }

    public UPG1509()
    {
        super();
    }
}
