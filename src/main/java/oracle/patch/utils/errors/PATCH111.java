/*
 * Error raised when a patch cannot be applied; the patch fills {0}, the log file to check fills
 * {1}, and no cause is kept.
 */
package oracle.patch.utils.errors;

import java.nio.file.Path;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Failed to apply the patch {0}. Check the log file {1}")
public class PATCH111 extends AutoPatchException {

    public PATCH111(Path patch, Path logFile) {
        super(null, new Object[] {patch, logFile}, null);
    }
}
