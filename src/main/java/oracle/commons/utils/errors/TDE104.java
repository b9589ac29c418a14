/*
 * Reports that the auto-login keystore failed to load, chaining the cause without replacements.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "Loading auto-login keystore failed"
)
public class TDE104 extends CommonException
{
	public TDE104(Throwable cause)
	{
		super(cause, null, null);
	}
}
