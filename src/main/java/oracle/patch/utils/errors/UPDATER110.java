package oracle.patch.utils.errors;

import java.nio.file.Path;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Failed to write the aru map file.
 */
@AutoUpgExceptionMsg(msg = "Failed to write {0}")
public class UPDATER110 extends AutoPatchException {

    /**
     * @param cause UPDATER110 cause
     * @param mapPath path of the aru map file
     */
    public UPDATER110(Throwable cause, Path mapPath) {
        super(cause, new String[] {mapPath.toString()}, null);
    }
}
