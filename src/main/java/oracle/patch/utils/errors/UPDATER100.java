/*
 * Exception for a failed registration with the updater service; its message carries a cause text
 * taken from the failure.
 */
package oracle.patch.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;
import oracle.commons.helpers.Utilities;
import oracle.patch.helpers.PatchUtilities;

@AutoUpgExceptionMsg(msg = "Failed to register with the Oracle Updater service" + "\\n*{0}*")
public class UPDATER100 extends AutoPatchException {

    public UPDATER100(Throwable cause) {
        // The cause text comes from PatchUtilities, given the throwable and a no-logging logger.
        super(cause, new String[] {PatchUtilities.getCauseFromHttpResponse(cause, Utilities.getNoLoggingLogger())}, null);
    }
}
