package oracle.commons.utils.errors;

import java.io.Serializable;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Class created to cover exception that may occur during the basic init of data-structures related
 * to the state of the database to be upgraded
 */
@AutoUpgExceptionMsg
(
	msg = "Loading the current state of the database failed"
)
public class SteadyDataInitException extends CommonException implements Serializable
{
	
	public SteadyDataInitException(Throwable e)
	{
		super(e, null, e.getMessage());
	}
	
	@Override
	protected String getErrorBase()
	{
		return "COM112";
	}
}
