/*
 * Reports that a restore point could not be created for lack of disk space, carrying no details.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "Unable to create restore point due to insufficient disk space"
)
public class GRP105 extends CommonException
{
	public GRP105() 
	{
		super(null, null, null);
	}
}
