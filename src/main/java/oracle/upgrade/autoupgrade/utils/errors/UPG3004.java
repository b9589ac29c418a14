/*
 * Abort exception for a failure creating a pluggable database; its single constructor requires
 * caller text.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Could not create pluggable database")
public class UPG3004 extends AutoUpgAbortException
{
    public UPG3004(String customMsg)
    {
        super(customMsg);
    }
}
