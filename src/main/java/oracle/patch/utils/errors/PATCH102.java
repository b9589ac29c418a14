/*
 * Error raised when no gold image file is found in a directory; that directory fills {0}, and no
 * cause is kept.
 */
package oracle.patch.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The gold image file could not be found in the directory {0}")
public class PATCH102 extends AutoPatchException {

    public PATCH102(String goldImageDir) {
        super(null, new String[] {goldImageDir}, null);
    }
}
