/*
 * Reports a failure to drop a GRP, chaining the cause without any replacements.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
 msg = "Unable to drop GRP"
)
public class GRP102 extends CommonException
{
	public GRP102(Throwable cause)
	{
		super(cause, null, null);
	}
}
