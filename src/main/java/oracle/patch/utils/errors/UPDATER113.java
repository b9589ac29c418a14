/*
 * Exception wrapping the cause when loading the public key fails; the message takes no arguments.
 */
package oracle.patch.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Failed to load public key")
public class UPDATER113 extends AutoPatchException {

    public UPDATER113(Throwable cause) {
        super(cause, new String[] {}, null);
    }
}
