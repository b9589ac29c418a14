/*
 * Error running checks or fixups; no argument array is passed, only the caller's custom message.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Error running database checks or fixups
 *
 */
@AutoUpgExceptionMsg(msg = "Error running database checks or fixups")
public class COM115 extends CommonException {
    public COM115(final String customMsg) {
        super(null, null, customMsg);
    }
}
