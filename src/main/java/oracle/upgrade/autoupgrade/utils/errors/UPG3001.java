/*
 * Abort exception raised when the specified database cannot be described; both the cause and
 * caller text are required.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Could not describe the specified database")
public class UPG3001 extends AutoUpgAbortException
{
    public UPG3001(Throwable cause, String customMsg)
    {
        super(cause, null, customMsg);
    }
}
