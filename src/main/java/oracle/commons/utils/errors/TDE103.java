/*
 * Reports a failed keystore creation by chaining the cause, with no replacements.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "Creating keystore failed"
)
public class TDE103 extends CommonException
{
	public TDE103(Throwable cause)
	{
		super(cause, null, null);
	}

}
