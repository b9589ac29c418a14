/*
 * Reports a GRP creation failure with no cause, replacements or custom message.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
 msg = "Creation of GRP failed"
)
public class GRP101 extends CommonException
{
	public GRP101()
	{
		super(null, null, null);
	}
}
