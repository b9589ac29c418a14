/*
 * Exception wrapping the cause when decryption fails; the message takes no arguments.
 */
package oracle.patch.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Decryption failed")
public class UPDATER112 extends AutoPatchException {

    public UPDATER112(Throwable cause) {
        super(cause, new String[] {}, null);
    }
}
