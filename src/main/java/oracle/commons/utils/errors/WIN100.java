/*
 * Reports a failed operation on a Windows service; the arguments are passed in swapped order, so
 * operation fills {0} and serviceName fills {1}, matching the message.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "Failed to {0} the Windows Service {1}"
)
public class WIN100 extends CommonException
{
	public WIN100(String serviceName, String operation)
	{
		super(null, new String[]{operation, serviceName}, null);
	}

	public WIN100(Throwable e, String serviceName, String operation)
	{
		super(e, new String[]{operation, serviceName}, null);
	}
}
