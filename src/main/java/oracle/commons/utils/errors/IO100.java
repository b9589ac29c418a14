package oracle.commons.utils.errors;

import java.io.IOException;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Defining class for an issue that may occur in case of IO operation fails
 * 
 */
@AutoUpgExceptionMsg
(
 msg = "IOException was encountered - {0}"
)
public class IO100 extends CommonException
{
	public IO100(IOException cause)
	{
		super(cause, new String[]{cause.getMessage()}, null);
	}
}
