/*
 * Reports a failed security operation by chaining its cause, with no replacements or custom
 * message.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "Failed to perform security operation"
)
public class SEC100 extends CommonException
{
	public SEC100(Throwable cause)
	{
		super(cause, null, null);
	}
}
