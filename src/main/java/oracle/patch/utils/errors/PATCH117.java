/*
 * Error raised when a folder cannot be packed into a zip file.
 */
package oracle.patch.utils.errors;

import java.nio.file.Path;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Failed to create the zip file {0} from the folder {1}")
public class PATCH117 extends AutoPatchException {

    public PATCH117(Path zipFile, Path folder) {
        // Arguments fill the message in order: the zip file goes in {0} and the folder in {1}.
        super(null, new Object[] {zipFile, folder}, null);
    }
}
