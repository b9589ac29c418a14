/*
 * Reports a failed database shutdown with the database name as {0} and the SQL buffer as {1}; one
 * constructor also chains a cause.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
 msg = "Shutdown of database {0} failed: {1}"
)
public class DB100 extends CommonException
{
	public DB100(String dbName, String sqlBuffer)
	{
		super(null, new String[]{dbName, sqlBuffer}, null);
	}
	public DB100(Throwable e, String dbName, String sqlBuffer)
	{
		super(e, new String[]{dbName, sqlBuffer}, null);
	}
}
