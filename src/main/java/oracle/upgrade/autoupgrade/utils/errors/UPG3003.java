/*
 * Abort exception reporting plugin violations; its single constructor requires caller-supplied
 * text.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Plugin violations found")
public class UPG3003 extends AutoUpgAbortException
{
    public UPG3003(String msg)
    {
        super(msg);
    }
}
