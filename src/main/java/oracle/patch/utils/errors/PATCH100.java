/*
 * Error raised when a zip's patch inventory cannot be read; the zip path fills {0} and the
 * underlying failure is kept as the cause.
 */
package oracle.patch.utils.errors;

import java.nio.file.Path;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Failed to read the patch inventory of the zip file {0}")
public class PATCH100 extends AutoPatchException {

    public PATCH100(Throwable cause, Path zipFile) {
        super(cause, new Object[] {zipFile}, null);
    }
}
