package oracle.commons.utils.errors;

/**
 * Defining class for what should we do in case user decide to abort the operation.
 * 
 */
public class UserAbortRequest extends RuntimeException
{
	private static final long serialVersionUID = 1388741354047112141L;

	public UserAbortRequest(String message)
	{
		super(message);
	}

	public UserAbortRequest()
	{
		super();
	}
}
