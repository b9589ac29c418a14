/*
 * Reports a failure to import TDE keys into a container whose name fills {0}, chaining the cause.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "Unable to import TDE keys into {0}"
)
public class TDE101 extends CommonException
{
	public TDE101(Throwable cause, String conName)
	{
		super(cause, new String[]{conName}, null);
	}

}
