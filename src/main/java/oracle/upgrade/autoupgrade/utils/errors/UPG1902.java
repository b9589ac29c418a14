/*
 * Abort exception naming the directory that could not be created.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to create directory {0}")
public class UPG1902 extends AutoUpgAbortException
{
    public UPG1902(String logFile)
    {
        // No cause or custom text is given; the argument alone is the value for {0}.
        super(null, new String[]{logFile}, null);
    }
}
