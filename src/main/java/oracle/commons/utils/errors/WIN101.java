/*
 * Reports a failure creating Windows credentials, with the process output as replacement {0}.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "Error while creating Windows credentials - {0}"
)
public class WIN101 extends CommonException
{
	public WIN101(String processOutput)
	{
		super(null, new String[]{processOutput}, null);
	}
}
