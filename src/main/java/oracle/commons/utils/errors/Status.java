package oracle.commons.utils.errors;

import java.io.Serializable;

import oracle.commonx.lang.Language;

/**
 * This class define the status object that will encapsulate all the
 * fields that will indicate the status of the object to whom it refer.
 *
 */
public class Status implements Serializable
{

	//This is the "short" version of the exception that can be printed to a terminal
	private final String reason;

	//Provide additional information in case additional parameters was found
	private final String info;

	//Provide a little bit more context on the error occurred
	private final String errorMsg;

	//Provide information on the cause of the error detected (ORA-)
	private final String cause;

	//The action that indicate how after that error can or cannot proceed
	private final Action action;

	//Define if the entire error is relate to some issue during the program execution (e.g. ArrayOutOfBound)
	private final boolean isExecutionError;

	public Status(final CommonException e)
	{
		this.reason = e.getCustomCause(false);
		this.info = "";
		this.errorMsg = e.getCustomMsg();
		this.cause = Language.getInstance().txt("EXCEPTION_ERROR");
		this.action = Action.ABORT;
		this.isExecutionError = true;
	}

	/**
	 * Package level constructor implement a fluent interface for Status creation
	 * 
	 * @param reason
	 * @param info
	 * @param errorMsg
	 * @param cause
	 * @param action
	 * @param isExecutionError
	 */
	Status(final String reason, final String info, final String errorMsg,
			final String cause, final Action action, final boolean isExecutionError)
	{
		this.reason = reason;
		this.info = info;
		this.errorMsg = errorMsg;
		this.cause = cause;
		this.action = action;
		this.isExecutionError = isExecutionError;
	}

	public String getReason()
	{
		return reason;
	}

	public String getInfo()
	{
		return info;
	}

	public String getErrorMsg()
	{
		return errorMsg;
	}

	public String getCause()
	{
		return cause;
	}

	public Action getAction()
	{
		return action;
	}

	public boolean isExecutionError()
	{
		return isExecutionError;
	}

	/**
	 * Implement a fluent interface to change the value of the reason and get a new status object
	 * @param reason
	 * @return The new Status Object
	 */
	public Status setReason(final String reason)
	{
		return new Status(reason, this.info, this.errorMsg, this.cause, this.action, this.isExecutionError);
	}

	/**
	 * Implement a fluent interface to change the value of the info and get a new status object
	 * @param info
	 * @return The new Status Object
	 */
	public Status setInfo(String info)
	{
		return new Status(this.reason, info, this.errorMsg, this.cause, this.action, this.isExecutionError);
	}

	/**
	 * Implement a fluent interface to change the value of the errorMsg and get a new status object
	 * @param errorMsg
	 * @return the new status object
	 */
	public Status setErrorMsg(final String errorMsg)
	{

		return new Status(this.reason, this.info, errorMsg, this.cause, this.action, this.isExecutionError);
	}

	/**
	 * Implement a fluent interface to change the value of the cause and get a new status object
	 * @param cause
	 * @return The new Status Object
	 */
	public Status setCause(final String cause)
	{
		return new Status(this.reason, this.info, this.errorMsg, cause, this.action, this.isExecutionError);

	}

	/**
	 * Implement a fluent interface to change the value of the action and get a new status object
	 * @param action
	 * @return The new Status Object
	 */
	public Status setAction(final Action action)
	{
		return new Status(this.reason, this.info, this.errorMsg, this.cause, action, this.isExecutionError);

	}

	/**
	 * Implement a fluent interface to change the value of the isExecution error and get a new status object
	 * @param executionError
	 * @return The new Status Object
	 */
	public Status setExecutionError(final boolean executionError)
	{
		return new Status(this.reason, this.info, this.errorMsg, this.cause, this.action, executionError);

	}
}
