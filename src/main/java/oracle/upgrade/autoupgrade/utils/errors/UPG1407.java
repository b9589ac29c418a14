/*
 * Abort exception for an I/O failure while creating the database spfile, built from either caller
 * text or the underlying cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "IO error creating database spfile")
public class UPG1407 extends AutoUpgAbortException
{
    public UPG1407(String customMsg)
    {
        super(customMsg);
    }

    public UPG1407(Throwable e)
    {
        super(e);
    }
}
