/*
 * Error raised when the binary options of an Oracle home fail to synchronize, with or without the
 * failure behind it.
 */
package oracle.patch.utils.errors;

import java.nio.file.Path;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Failed to synchronize the binary options of the Oracle home {0}")
public class PATCH114 extends AutoPatchException {

    public PATCH114(Path oracleHome) {
        // This form attaches no cause; the home alone fills the message.
        this(oracleHome, null);
    }

    public PATCH114(Path oracleHome, Throwable cause) {
        super(cause, new Object[] {oracleHome}, null);
    }
}
