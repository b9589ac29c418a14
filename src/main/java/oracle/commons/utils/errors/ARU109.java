/*
 * Expired access token; fixed message asking for a new one, with an empty argument array.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The token is expired. Request a new token by using the -load_password option.")
public class ARU109 extends CommonException {
    public ARU109() {
        super(null, new String[]{}, null);
    }
}
