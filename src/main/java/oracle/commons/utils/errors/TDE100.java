/*
 * Reports a failed keystore operation, chaining the cause without replacements or custom message.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "Keystore operation failed"
)
public class TDE100 extends CommonException
{
	public TDE100(Throwable cause)
	{
		super(cause, null, null);
	}
}
