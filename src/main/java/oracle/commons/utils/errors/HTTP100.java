package oracle.commons.utils.errors;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.annotations.AutoUpgExceptionMsg;
import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;

@AutoUpgExceptionMsg
(
	msg = "Request to {0} failed with response code [{1}]{2}"
)
public class HTTP100 extends CommonException
{
	private final int errorCode;
	private final String output;

	private static final Language lang = Language.getInstance();

	public HTTP100(Throwable e, String location, int errorCode, String output)
	{
		super(e, new String[]{parseLocation(location), String.valueOf(errorCode), getCauseFromCode(errorCode)}, null);

		this.errorCode = errorCode;
		this.output = output;
	}

	public HTTP100(String location, int errorCode, String output)
	{
		this(null, location, errorCode, output);
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getOutput()
	{
		return output;
	}

	private static String parseLocation(String location)
	{
		//This will match the following any position where the first group should exclude the path 
		//from the location URL e.g. /var/public etc
		final Pattern uriPattern = Pattern.compile("^(https?://.*?)/.*");

		final Matcher uriMatcher = uriPattern.matcher(location);

		//If there is a match then the first group will be the actual URL without the path
		return uriMatcher.matches() ?
				uriMatcher.group(1) :
					location;
	}

	private static String getCauseFromCode(int errorCode)
	{
		//Add an explanation for error codes with a known cause
		if (errorCode == 503)
		{
			return Constants.NEW_LINE + lang.txt("JHC_503");
		}

		return "";
	}
}
