/*
 * Failure reading information from the cluster tool; the cause is kept and the caller's message
 * goes into the argument array.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Unable to get information from srvctl
 */
@AutoUpgExceptionMsg(msg = "Unable to get information from srvctl")
public class COM135 extends CommonException {
    public COM135(Throwable cause, String message) {
        super(cause, new String[]{message}, null);
    }
}
