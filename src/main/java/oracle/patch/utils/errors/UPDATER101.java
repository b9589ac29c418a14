/*
 * Exception for a failed connection check against the updater service; it wraps the cause, with no
 * message arguments.
 */
package oracle.patch.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Failed to validate connection to the Oracle Updater service")
public class UPDATER101 extends AutoPatchException {

    public UPDATER101(Throwable cause) {
        super(cause, new String[] {}, null);
    }
}
