/*
 * Abort exception for a failed copy of the password files; its single constructor requires the
 * underlying cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error copying the password files")
public class UPG1512 extends AutoUpgAbortException
{
    public UPG1512(Throwable cause)
    {
        super(cause);
    }
}
