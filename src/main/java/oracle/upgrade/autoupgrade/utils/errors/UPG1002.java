/*
 * Aborting copy failure: the source path replaces {0} and the target path replaces {1}; it carries
 * no cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Copying file [{0}] to [{1}] failed")
public class UPG1002 extends AutoUpgAbortException
{
    public UPG1002(String source, String target)
    {
        super(null, new String[]{source, target}, null);
    }
}
