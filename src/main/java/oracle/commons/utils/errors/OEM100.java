/*
 * Reports a failed EMCLI operation, with the given message as replacement {0} and no cause.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "EMCLI operation failed {0}"
)
public class OEM100 extends CommonException
{
	public OEM100(String message)
	{
		super(null, new String[] {message}, null);
	}
}
