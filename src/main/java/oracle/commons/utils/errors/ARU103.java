/*
 * Connection failure wrapping its cause; the cause's message fills {0}, so a null cause throws
 * NullPointerException.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Failed to connect to MOS - {0}")
public class ARU103 extends CommonException {
    public ARU103(Throwable cause) {
        super(cause, new String[]{cause.getMessage()}, null);
    }
}
