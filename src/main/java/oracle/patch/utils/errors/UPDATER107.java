/*
 * Exception for a failed gold image request, built from either a throwable or a ready-made cause
 * string.
 */
package oracle.patch.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;
import oracle.commons.utils.errors.CommonException;

@AutoUpgExceptionMsg(msg = "The Oracle Updater service failed to create a gold image - {0}")
public class UPDATER107 extends AutoPatchException {

    public UPDATER107(Throwable cause) {
        super(cause, new String[] {getCauseMessage(cause)}, null);
    }

    /**
     * No throwable is attached here; the string is the message argument as given.
     */
    public UPDATER107(String cause) {
        super(null, new String[] {cause}, null);
    }

    /**
     * A CommonException gives its custom cause text, requested with false; any other throwable
     * gives its localized message, which may be null.
     */
    private static String getCauseMessage(Throwable cause) {
        if(cause instanceof CommonException) {
            return ((CommonException)cause).getCustomCause(false);
        }

        return cause.getLocalizedMessage();
    }
}
