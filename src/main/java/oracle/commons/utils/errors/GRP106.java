/*
 * Reports that no guaranteed restore point can be taken without archive log mode; {0} is always
 * the inherited utilityName read once from BootSettings, and callers supply only the custom
 * message.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg
(
	msg = "{0} is unable to proceed because database is not in ARCHIVE LOG mode and guarantee restore " +
			"point cannot be taken (default behavior). In order to proceed either put de database in ARCHIVE LOG mode and " +
			"enable database flashback or add entry restoration=no in the configuration file."
)
public class GRP106 extends CommonException
{
	public GRP106(String customMsg)
	{
		super(null, new String[]{utilityName}, customMsg);
	}
}
