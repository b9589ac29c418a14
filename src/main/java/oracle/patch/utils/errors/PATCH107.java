/*
 * Error raised when the inventory location and group, or the OS groups, cannot be read from a
 * file; that file's path fills {0}.
 */
package oracle.patch.utils.errors;

import java.nio.file.Path;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to read the inventory location and group, or the OS groups, from the file {0}")
public class PATCH107 extends AutoPatchException {

    public PATCH107(Path oraInstFile) {
        super(null, new Object[] {oraInstFile}, null);
    }
}
