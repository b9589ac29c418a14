package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;
import oracle.commonx.processes.ExecuteProcess;

@AutoUpgExceptionMsg
(
	msg = "Failed to run utility {0}"
)
public class COM140 extends CommonException
{
	private final String rawOutput;
	
	public COM140(String utilityName, ExecuteProcess.ProcessResult result)
	{
		super(null, new String[]{utilityName}, null);
		
		//If result is NULL, then use the N/A which means not available
		rawOutput = (result != null) ? result.getRawOutput() : "N/A";
	}
}
