/*
 * Error raised when a directory cannot be renamed; the directory fills {0}, the new name fills
 * {1}, and the failure is kept as the cause.
 */
package oracle.patch.utils.errors;

import java.nio.file.Path;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Failed to rename the directory {0} to {1}")
public class PATCH110 extends AutoPatchException {

    public PATCH110(Throwable cause, Path directory, Path renamedDirectory) {
        super(cause, new Object[] {directory, renamedDirectory}, null);
    }
}
