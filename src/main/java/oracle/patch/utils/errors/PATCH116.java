/*
 * Error raised when a read-only Oracle home cannot be enabled; the message names the home and the
 * log to check.
 */
package oracle.patch.utils.errors;

import java.nio.file.Path;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Failed to enable the read-only Oracle home {0}. Check the log file {1}")
public class PATCH116 extends AutoPatchException {

    public PATCH116(String oracleHome, Path logFile) {
        // Arguments fill the message in order, so the home must come before the log file.
        super(null, new Object[] {oracleHome, logFile}, null);
    }
}
