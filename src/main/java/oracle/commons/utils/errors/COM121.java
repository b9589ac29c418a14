/*
 * Checks HTML report access failure; only the cause is kept, with no arguments.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * HTML report checks file access.
 */
@AutoUpgExceptionMsg(msg = "Error accessing the checks HTML report file")
public class COM121 extends CommonException {
    public COM121(Throwable cause) {
        super(cause, null, null);
    }
}
