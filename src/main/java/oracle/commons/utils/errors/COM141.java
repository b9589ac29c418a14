/*
 * Signals that a folder's subdirectories could not be listed; the directory text becomes
 * replacement {0} and the cause is chained.
 */
package oracle.commons.utils.errors;

import java.nio.file.Path;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "Cannot find subdirectories of folder {0}"
)
public class COM141 extends CommonException
{
	public COM141(Throwable cause, Path directory)
	{
		super(cause, new String[]{directory.toString()}, null);
	}
}
