/*
 * Reports an XML parse failure, using the cause's message as {0}, where a null message becomes an
 * empty string.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "Failed to parse XML - {0}"
)
public class XML100 extends CommonException
{
	public XML100(Throwable cause)
	{
		super(cause, new String[]{cause.getMessage()}, null);
	}
}
