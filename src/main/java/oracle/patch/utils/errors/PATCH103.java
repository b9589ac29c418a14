/*
 * Error raised when a zip cannot be extracted; the zip fills {0} and the destination folder fills
 * {1}, with or without a cause.
 */
package oracle.patch.utils.errors;

import java.nio.file.Path;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Failed to extract the file {0} to the folder {1}")
public class PATCH103 extends AutoPatchException {

    /**
     * Delegates to the other constructor with a null cause, so both constructors fill the values
     * the same way.
     */
    public PATCH103(Path zipFile, Path destination) {
        this(null, zipFile, destination);
    }

    public PATCH103(Throwable cause, Path zipFile, Path destination) {
        super(cause, new Object[] {zipFile, destination}, null);
    }
}
