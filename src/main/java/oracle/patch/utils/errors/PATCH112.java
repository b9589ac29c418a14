/*
 * Error raised when patching the database fails; its message sends the user to the given log file.
 */
package oracle.patch.utils.errors;

import java.nio.file.Path;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Failed to patch the database. Check the log file {0}")
public class PATCH112 extends AutoPatchException {

    public PATCH112(Path logFile) {
        super(null, new Object[] {logFile}, null);
    }
}
