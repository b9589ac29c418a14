/*
 * Protected patch download refused; the file name fills {0} and the patch folder, made absolute,
 * fills {1}, telling the user where to place the file by hand.
 */
package oracle.commons.utils.errors;

import java.nio.file.Path;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The patch for bug {0} cannot be downloaded as it is password protected. Contact Oracle " +
        "support to get the password. Manually download the patch into {1} directory and re-run AutoPatch.")
public class ARU107 extends CommonException {
    public ARU107(String filename, Path patchFolder) {
        super(null, new String[]{filename, patchFolder.toAbsolutePath().toString()}, null);
    }
}
