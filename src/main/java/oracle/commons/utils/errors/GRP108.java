/*
 * Reports that restoration could not mount the source database, whose sid fills replacement {0}.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "Restoration process failed to mount the source DB {0}"
)
public class GRP108 extends CommonException
{
	public GRP108(String sid)
	{
		super(null, new String[]{sid}, null);
	}
}
