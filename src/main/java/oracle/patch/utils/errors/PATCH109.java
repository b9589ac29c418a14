/*
 * Error raised when installing an Oracle home fails; the home, the log file, the installer and the
 * captured output fill the message.
 */
package oracle.patch.utils.errors;

import java.nio.file.Path;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Failed to install the Oracle home {0} with {2}. Check the log file {1}\\n{3}")
public class PATCH109 extends AutoPatchException {

    /**
     * Values follow the constructor order, so the message names the installer {2} before the log
     * file {1}, and the output {3} comes last.
     */
    public PATCH109(String oracleHome, Path logFile, Path installer, String output) {
        super(null, new Object[] {oracleHome, logFile, installer, output}, null);
    }
}
