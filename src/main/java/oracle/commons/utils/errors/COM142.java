/*
 * Wraps a Windows service manager failure: msg fills {0}, and details becomes the custom message,
 * falling back to the default when null.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "Windows service manager failed {0}"
)
public class COM142 extends CommonException
{
	public COM142(Throwable cause, String msg, String details)
	{
		super(cause, new String[]{msg}, details);
	}
}
