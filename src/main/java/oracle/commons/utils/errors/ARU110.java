/*
 * Token could not be read from the keystore; the underlying CommonException becomes the cause, and
 * the fixed message takes no arguments.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "AutoPatch failed to retrieve a token from the keystore. MOS access is not possible." +
        " Use -load_password to request a new token.")
public class ARU110 extends CommonException {
    public ARU110(CommonException e) {
        super(e, new String[]{}, null);
    }
}
