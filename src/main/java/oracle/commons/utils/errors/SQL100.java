/*
 * Wraps a SQLException as the chained cause; the message has no placeholders, so no replacements
 * are passed.
 */
package oracle.commons.utils.errors;

import java.sql.SQLException;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "SQL error detected when running queries or commands"
)
public class SQL100 extends CommonException
{
	public SQL100(SQLException cause)
	{
		super(cause, null, null);
	}
}
