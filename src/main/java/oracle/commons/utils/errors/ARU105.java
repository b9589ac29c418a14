/*
 * Downloaded file checksum mismatch; the file name fills {0}, with no cause or custom message.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The downloaded file {0} did not have the expected checksum")
public class ARU105 extends CommonException {
    public ARU105(String filename) {
        super(null, new String[]{filename}, null);
    }
}
