/*
 * Reports that the password keystore failed to load, chaining the cause without replacements.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "Loading password keystore failed"
)
public class TDE105 extends CommonException
{
	public TDE105(Throwable cause)
	{
		super(cause, null, null);
	}
}
