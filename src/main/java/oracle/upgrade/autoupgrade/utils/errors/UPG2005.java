/*
 * Abort exception for a failure reading the checkpoint change number from memory; the parent
 * receives a null cause, null values and caller text.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "It was not possible to obtain the checkpoint change number from memory")
public class UPG2005 extends AutoUpgAbortException
{
    public UPG2005(String customMsg)
    {
        super(null, null, customMsg);
    }
}
