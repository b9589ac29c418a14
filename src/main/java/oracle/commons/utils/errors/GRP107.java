/*
 * Reports that a named GRP does not exist in the database, with the name as {0}.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "GRP {0} does not exist within the database"
)
public class GRP107 extends CommonException
{
	public GRP107(String grpName)
	{
		super(null, new String[]{grpName}, null);
	}
	
}
