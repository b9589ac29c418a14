/*
 * Reports a failed RSA key pair creation; the empty values array yields no replacements, just as
 * null would.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "Failed to create a RSA key pair"
)
public class UPDATER102 extends CommonException
{
	public UPDATER102(Throwable cause)
	{
		super(cause, new String[]{}, null);
	}
}
