package oracle.patch.utils.errors;

import java.nio.file.Path;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Failed to read the aru map file.
 */
@AutoUpgExceptionMsg(msg = "Failed to read {0}")
public class UPDATER109 extends AutoPatchException {

    /**
     * @param cause UPDATER109 cause
     * @param mapPath path of the aru map file
     */
    public UPDATER109(Throwable cause, Path mapPath) {
        super(cause, new String[] {mapPath.toString()}, null);
    }
}
