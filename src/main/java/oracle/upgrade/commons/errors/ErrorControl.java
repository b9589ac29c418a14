/*
 * Static helpers for error reporting. One wraps an exception in an ErrorManagement with noParse
 * set. The other logs an AutoUpgException and echoes a summary to stderr.
 */
package oracle.upgrade.commons.errors;

import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

public class ErrorControl {

    private ErrorControl() {}

    private static final Language lang = Language.getInstance();

    public static ErrorManagement getErrorManagement(Exception e, UpgLogger logger) {
        return new ErrorManagement(e, logger, true);
    }

    public static void printError(AutoUpgException e, UpgLogger logger) {
        // Both variants of the cause, getAUCause(true) and getAUCause(false), go to the log; only
        // the false variant reaches stderr.
        logger.error(e.getAUCause(true), e.getAUCause(false));
        // Print error also to stderr
        StdUtil.errPrintln(lang.txt("ERROR_SUMMARY", e.getAUCause(false)));
    }

}
