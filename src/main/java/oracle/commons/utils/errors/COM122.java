/*
 * Checks report files access failure; only the cause is kept, with no arguments.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Error accessing the checks report files
 */
@AutoUpgExceptionMsg(msg = "Error accessing the checks report files")
public class COM122 extends CommonException {
    public COM122(Throwable cause) {
        super(cause, null, null);
    }
}
