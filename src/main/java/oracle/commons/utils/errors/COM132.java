/*
 * Missing SteadyData; cause, arguments and custom message are null, and the status builder sets
 * its error message from the exception's getCustomCause(false).
 */
package oracle.commons.utils.errors;

import java.util.function.Function;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * The SteadyData is not present
 *
 */
@AutoUpgExceptionMsg(msg = "SteadyData not present")
public class COM132 extends CommonException {

    public COM132() {
        super(null, null, null, getStatus());
    }

    private static Function<CommonException, Status> getStatus() {
        return e -> new Status(e).setErrorMsg(e.getCustomCause(false));
    }
}
