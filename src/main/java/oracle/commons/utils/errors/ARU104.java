/*
 * Downloaded file size mismatch; the file name fills {0}, with no cause or custom message.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The downloaded file {0} did not have the expected size")
public class ARU104 extends CommonException {
    public ARU104(String filename) {
        super(null, new String[]{filename}, null);
    }
}
