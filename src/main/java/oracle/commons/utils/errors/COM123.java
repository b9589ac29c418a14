package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Error accessing the log file that contains the checks
 */
@AutoUpgExceptionMsg(msg = "Error accessing the log file that contains the check list")
public class COM123 extends CommonException {
    public COM123(Throwable cause) {
        super(cause, null, null);
    }
}
