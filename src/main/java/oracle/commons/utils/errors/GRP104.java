/*
 * Reports that the database state could not be validated before a GRP restoration, optionally
 * chaining a cause.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "Unable to validate proper database state to start GRP restoration"
)
public class GRP104 extends CommonException
{
	public GRP104()
	{
		this((Throwable)null);
	}
	
	public GRP104(Throwable cause)
	{
		super(cause, null, null);
	}
}
