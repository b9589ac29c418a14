/*
 * Reports a failed GRP restoration, optionally chaining a cause or carrying a custom message
 * instead.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
 msg = "Restoration of the GRP failed"
)
public class GRP103 extends CommonException
{
	public GRP103()
	{
		// The cast selects the Throwable constructor; a bare null would match both single-argument
		// constructors and not compile.
		this((Throwable)null);
	}
	
	public GRP103(Throwable cause)
	{
		super(cause, null, null);
	}
	
	public GRP103(String customMsg)
	{
		super(null, null, customMsg);
	}
}
