/*
 * Abort exception for a PDB that cannot be opened; the empty constructor implicitly calls the
 * parent's no-argument constructor.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to open pdb")
public class UPG1408 extends AutoUpgAbortException
{
    public UPG1408()
    {
    }

    public UPG1408(String customMsg)
    {
        super(customMsg);
    }
}
