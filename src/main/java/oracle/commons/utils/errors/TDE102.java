/*
 * Reports that a keystore could not be opened in the named container, given as {0}; the
 * single-argument form passes a null cause.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "Unable to open keystore in {0}"
)
public class TDE102  extends CommonException
{
	public TDE102(Throwable e, String conName)
	{
		super(e, new String[]{conName}, null);
	}
	
	public TDE102(String conName)
	{
		this(null, conName);
	}
}
