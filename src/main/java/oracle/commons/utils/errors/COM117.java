/*
 * Generic internal error that only keeps its cause; no arguments or custom message.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Internal error, contact Oracle Support")
public class COM117 extends CommonException {
    public COM117(Throwable cause) {
        super(cause, null, null);
    }
}
