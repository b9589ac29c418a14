/*
 * XML report failure; no cause, arguments or custom message, and the status builder sets the error
 * message to the localized INTERNAL_ERROR text, fetched only when the function runs.
 */
package oracle.commons.utils.errors;

import java.util.function.Function;

import oracle.commons.annotations.AutoUpgExceptionMsg;
import oracle.commonx.lang.Language;

/**
 * Error found when generating XML reports
 */
@AutoUpgExceptionMsg(msg = "Error found when generating XML reports")
public class COM120 extends CommonException {
    public COM120() {
        super(null, null, null, getStatus());
    }

    private static Function<CommonException, Status> getStatus() {
        return e -> new Status(e).setErrorMsg(Language.getInstance().txt("INTERNAL_ERROR"));
    }
}
