/*
 * Reports a failed file download, with the file name as replacement {0}.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "Failed to download file {0}"	
)
public class HTTP101 extends CommonException
{
	public HTTP101(String filename)
	{
		super(null, new String[]{filename}, null);
	}
}
