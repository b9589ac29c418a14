/*
 * Missing checks list file blocks fixups; cause, arguments and custom message are null, and the
 * status builder sets its error message from getCustomCause(false).
 */
package oracle.commons.utils.errors;

import java.util.function.Function;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Required checkslist file unavailable; unable to run fixups
 *
 */
@AutoUpgExceptionMsg(msg = "Required checkslist file unavailable; unable to run fixups")
public class COM118 extends CommonException {

    public COM118() {
        super(null, null, null, getStatus());
    }

    private static Function<CommonException, Status> getStatus() {
        return e -> new Status(e).setErrorMsg(e.getCustomCause(false));
    }
}
