/*
 * Exception wrapping the cause when encryption fails; the message takes no arguments.
 */
package oracle.patch.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Encryption failed")
public class UPDATER111 extends AutoPatchException {

    public UPDATER111(Throwable cause) {
        super(cause, new String[] {}, null);
    }
}
