package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Error accessing the log file that contains the
 * check list (CFG format)
 */
@AutoUpgExceptionMsg(msg = "Error accessing the log file that contains the check list (CFG format)")
public class COM113 extends CommonException {
    public COM113(Throwable cause) {
        super(cause, null, null);
    }
}
