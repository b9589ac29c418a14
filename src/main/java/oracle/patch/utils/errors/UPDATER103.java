/*
 * Exception wrapping the cause when loading the private key fails; the message takes no arguments.
 */
package oracle.patch.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Failed to load private key")
public class UPDATER103 extends AutoPatchException {

    public UPDATER103(Throwable cause) {
        super(cause, new String[] {}, null);
    }
}
