/*
 * Wraps an I/O failure, using the exception's localized message as {0}, where a null message
 * becomes an empty string, and chaining the exception.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
 msg = "An I/O exception has occurred: {0}."
)
public class IO102 extends CommonException
{
	public IO102(Throwable exception)
	{
		super(exception, new String[]{exception.getLocalizedMessage()}, null);
	}

}
