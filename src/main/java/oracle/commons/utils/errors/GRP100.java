/*
 * Reports a GRP creation failure carrying only a caller-supplied custom message and no
 * replacements.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
 msg = "GRP creation failed"
)
public class GRP100 extends CommonException
{
	public GRP100(String customMsg)
	{
		super(null, null, customMsg);
	}
}
