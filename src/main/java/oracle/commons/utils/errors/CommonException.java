package oracle.commons.utils.errors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.annotations.SkipExceptionMsg;
import oracle.commons.boot.BootSettings;
import oracle.commons.helpers.Utilities;
import oracle.commonx.lang.Language;

/**
 * The class will extend Exception and will provide the basic
 * functionality to describe the type of error.
 * 
 * Classes that belong to this type will be associated with a unique error name
 * compound by a base and a number. The number will uniquely identifies the error
 * while the base will provide a general association for all the errors that belongs
 * to the same class.
 * 
 * In addition to that they provide a method which will be able to return back
 * the messages with the replacements from the translation file.
 * 
 * It is <strong>recommended</strong> to always extend this class rather than
 * extending {@link Exception}.
 */
@SkipExceptionMsg
public abstract class CommonException extends Exception
{
	private static final long serialVersionUID = -8920304545708200540L;

	protected final Language lang = Language.getInstance();
	protected final String key;
	protected final String errorName;
	protected final String customMsg;
	protected final Object[] replacements;
	protected final Status status;

	public static final Pattern EXCEPTION_NAME_PATTERN = Pattern.compile("^([a-zA-Z]{2,8})(\\d{3,5})$");
	protected static final String utilityName = BootSettings.utilityName.get();

	/**
	 * Constructor responsible to create an object of that internal type
	 * 
	 * @param cause
	 * @param values
	 * @param customMsg
	 */
	protected CommonException(Throwable cause, Object[] values, String customMsg)
	{
		this(cause, values, customMsg, null);
	}

	/**
	 * Constructor responsible to create an object of that internal type
	 * 
	 * @param cause
	 * @param values
	 * @param customMsg
	 * @param statusSupplier
	 */
	protected CommonException(Throwable cause, Object[] values, String customMsg,
			Function<CommonException, Status> statusSupplier)
	{
		super("", cause);

		//List of groups will contain "N/A" as first element for group 0 which is the whole matched string
		final List<String> patternGroups = populateGroups();

		//Error name is basically the pattern groups #1 and #2 e.g. GRP-101
		errorName = String.format("%s-%s", patternGroups.get(1), patternGroups.get(2)).toUpperCase();

		//The CAUSE will determine the property need to be set in the translation
		key = ((errorName.replace("-", "") + ".CAUSE")).toUpperCase();

		//if null is passed as custom message we will use the EXCEPTION_ERROR key
		this.customMsg = (customMsg != null) ? customMsg : lang.entxt("EXCEPTION_ERROR");

		//Replacing every attributes with their string representation so if null it will be compute as ""
		replacements = (values != null)
				? Arrays.stream(values).map(element -> (element != null) ? element.toString() : "").toArray()
						: new String[0];

		status = (statusSupplier != null) ? statusSupplier.apply(this) : new Status(this);
	}

	protected CommonException(final CommonException e)
	{
		super("", e.getCause());
		setStackTrace(e.getStackTrace());
		Arrays.stream(e.getSuppressed()).forEach(this::addSuppressed);

		key = e.key;
		errorName = e.errorName;
		customMsg = e.customMsg;
		replacements = e.replacements;
		status = e.status;
	}

	// Extract the error base and number from the name of the current subclass
	private List<String> populateGroups()
	{
		final Matcher classMatcher = EXCEPTION_NAME_PATTERN.matcher(getErrorBase());

		//If we matched the class name than we will return the groups
		if ((classMatcher.matches()) && (classMatcher.groupCount() == 2))
		{
			//Group 0 will return the entire expression match that in our case would be equal to the class name.
			List<String> patternGroups = new ArrayList<>(Collections.singleton("N/A"));
			for (int groupNum = 1; groupNum <= classMatcher.groupCount(); groupNum++)
			{
				patternGroups.add(classMatcher.group(groupNum));
			}

			return patternGroups;
		}
		//In case of not able to find a match will return a list of 3"N/A"
		else
		{
			return Arrays.asList("N/A", "N/A", "N/A");
		}

	}

	protected String getErrorBase()
	{
		return Utilities.getClassName(getClass());
	}

	public String getError()
	{
		return errorName;
	}

	public String getCustomCause(boolean useEnglish)
	{

		return (useEnglish) ? lang.entxt(key, replacements) : lang.txt(key, replacements);
	}

	@Override
	public String getMessage()
	{
		return "CommonException [" + getCustomCause(false) + "]";
	}

	@Override
	public String getLocalizedMessage()
	{
		return this.getMessage();
	}

	public String getCustomMsg()
	{
		return customMsg;
	}

	public Object[] getReplacements()
	{
		return replacements;
	}

	public Action getAction()
	{
		return Action.ABORT;
	}

	public final boolean isEnhanced()
	{
		return true;
	}
	
}
