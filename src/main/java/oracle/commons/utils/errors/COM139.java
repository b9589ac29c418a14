/*
 * Signals a failed file creation, passing the path text as replacement {0} and chaining the cause.
 */
package oracle.commons.utils.errors;

import java.nio.file.Path;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "Error creating file [{0}]"
)
public class COM139 extends CommonException
{
	public COM139(Throwable cause, Path file)
	{
		super(cause, new String[]{file.toString()}, null);
	}
}
