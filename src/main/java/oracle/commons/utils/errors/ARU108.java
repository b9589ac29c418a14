/*
 * Failure to obtain an access token; fixed message with an empty argument array.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "AutoPatch failed to obtain a token required for MOS access")
public class ARU108 extends CommonException {
    public ARU108() {
        super(null, new String[]{}, null);
    }
}
