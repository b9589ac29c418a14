/*
 * Turns an exception into an Error record and a user-facing message. The constructor first picks
 * the message text: an enhanced CommonException's custom message, otherwise a generic localized
 * text. It then chooses the error source: the exception itself when noParse is set and it is a
 * CommonException, otherwise a CON- or UPG- code scanned out of the exception message. Scanning
 * may replace msgError, so it must run after the default is set. getMessage joins the code,
 * message, cause and path of the job's user log.
 */
package oracle.upgrade.commons.errors;

import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Error;
import oracle.upgrade.autoupgrade.utils.errors.UPG1699;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Builds the error details and the user message for an exception.
 */
public class ErrorManagement {

    private final Language lang = Language.getInstance();
    private final Exception exc;
    private final UpgLogger logger;
    private String msgError;
    private final ErrorParser errorParser;
    private final static String NEW_LINE = System.lineSeparator();


    public ErrorManagement(Exception e, UpgLogger logger, boolean noParse) {
        exc = e;
        // A null logger is replaced with a no-logging one, so ErrorParser can log unconditionally.
        this.logger = logger != null ? logger : UpgradeUtilities.getNoLoggingLogger();
        var useCustomMsg = e instanceof CommonException && ((CommonException) e).isEnhanced();
        msgError = useCustomMsg ? ((CommonException) e).getCustomMsg()
                : lang.entxt("EXCEPTION_ERROR");
        // When noParse is false, or the exception is not a CommonException, the message text is
        // parsed instead.
        errorParser = noParse && e instanceof CommonException ?
                new ErrorParser((CommonException) e)
                : generateErrorParser();
    }

    public Error getErrorDetails() {
        return errorParser.getErrorPojo();
    }

    // Builds the message that points to the job's user log in logLocation.
    public String getMessage(UpgradeJob job, String logLocation) {
        var cause = getErrorDetails().getCause();
        var errorCode = getErrorDetails().getError();
        // With a null job the file name is empty, and Paths.get drops empty parts, so the message
        // shows just logLocation.
        var logUSer = job != null ?
                "autoupgrade_" + job.getLogExtension() + "_user.log" : "";
        return NEW_LINE
                + lang.txt("EM_ERROR", errorCode) + NEW_LINE
                + msgError + NEW_LINE
                + lang.txt("EM_CAUSE", cause) + NEW_LINE
                + lang.txt("EM_SEE_LOG_FILE", Paths.get(logLocation, logUSer));

    }


    private ErrorParser generateErrorParser() {
        var msg = exc.getMessage() == null ? "" : exc.getMessage();
        // get if there is any CON or UPG error involve in the message
        var pattern = Pattern.compile("\\[*.*(CON-\\d+.*|UPG-\\d+.*)]*");
        var matcher = pattern.matcher(msg);
        if (matcher.find()) {
            // get custom message and error code
            if (matcher.group(1).contains("#")) {
                var errorMsg = matcher.group(1).split("#");
                var error = errorMsg[0];
                msgError = errorMsg[1].replaceFirst("]", "");
                return new ErrorParser(error, logger);
            } else {
                // Without #, only the first ] is stripped, so "UPG-100]" yields "UPG-100" and
                // msgError keeps its constructor value.
                var error = matcher.group(1).replaceFirst("]", "");
                return new ErrorParser(error, logger);
            }
        } else {
            // by default, error code UPG-1699
            return new ErrorParser(new UPG1699());
        }
    }

    @Override
    public String toString() {
        return "ErrorManagement{" +
                "msgError='" + msgError + '\'' +
                ", errorParser=" + errorParser +
                '}';
    }


}
