/*
 * Exception wrapping the cause when building a signature for the updater service fails; the
 * message has no arguments.
 */
package oracle.patch.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Failed to create signature for Oracle Updater service")
public class UPDATER104 extends AutoPatchException {

    public UPDATER104(Throwable cause) {
        super(cause, new String[] {}, null);
    }
}
