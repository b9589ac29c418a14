/*
 * Raised when an operation needs stored credentials that are not in the keystore; fixed message,
 * empty argument array.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Operation requires MOS credentials to be loaded into keystore. Use -load_password option")
public class ARU102 extends CommonException {
    public ARU102() {
        super(null, new String[]{}, null);
    }
}
