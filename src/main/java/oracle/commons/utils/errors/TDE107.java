/*
 * Reports that the administer key management use key command failed, chaining its cause without
 * replacements.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "Unable to execute the ''administer key management use key'' command"
)
public class TDE107 extends CommonException
{
	public TDE107(Throwable cause)
	{
		super(cause, null, null);
	}

}
