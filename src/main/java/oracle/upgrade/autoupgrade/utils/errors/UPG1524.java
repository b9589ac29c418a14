/*
 * Abort exception naming the PDBs found MOUNTED or RESTRICTED, built from caller text and the list
 * of PDB names.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import java.util.List;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "PDBs have been found that are either MOUNTED or RESTRICTED. The following PDBs need attention: {0}")
public class UPG1524 extends AutoUpgAbortException 
{
    public UPG1524(String customMsg, List<String> invalidPdbList)
    {
        // No cause is passed; a list of PDB1 and PDB2 is joined into the single value "PDB1, PDB2"
        // for {0}.
        super(null, new Object[]{ String.join(", ", invalidPdbList)}, customMsg);
    }
}
