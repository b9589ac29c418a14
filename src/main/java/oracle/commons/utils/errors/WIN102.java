/*
 * Reports a failure removing the Windows credentials file; fileSystemName fills {0}, naming the
 * _err.log files to review, and the cause is chained.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "Error while removing the Windows Credentials File. Review {0}_err.log file(s)."
)
public class WIN102 extends CommonException
{
	public WIN102(Throwable cause, String fileSystemName)
	{
		super(cause, new String[]{fileSystemName}, null);
	}
}
