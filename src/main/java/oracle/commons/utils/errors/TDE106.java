/*
 * Reports a failure to save the keystore, chaining the cause without replacements.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "Saving keystore failed"
)
public class TDE106 extends CommonException
{
	public TDE106(Throwable cause)
	{
		super(cause, null, null);
	}
}
