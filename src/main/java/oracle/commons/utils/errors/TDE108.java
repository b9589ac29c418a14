/*
 * Reports that a newly created PDB's keystore is not open, with the PDB name as replacement {0}.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "The keystore status for the newly created pdb {0} is not OPEN"
)
public class TDE108 extends CommonException
{
	public TDE108(String targetPdbName)
	{
		super(null, new String[]{targetPdbName}, null);
	}
}
