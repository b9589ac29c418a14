/*
 * Reports that a database's status could not be determined, with its name as replacement {0}.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
 msg = "Unable to determine the database status of {0}"
)
public class DB101 extends CommonException
{
	public DB101(String dbName)
	{
		super(null, new String[]{dbName}, null);
	}
}
