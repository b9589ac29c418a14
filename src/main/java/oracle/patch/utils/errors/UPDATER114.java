/*
 * Exception for a patch list that could not be built for a gold image request.
 */
package oracle.patch.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to create patch list for the gold image request"
        + "\\n*{0}*")
public class UPDATER114 extends AutoPatchException {

    /**
     * The throwable's localized message becomes the message argument.
     */
    public UPDATER114(Throwable e) {
        super(e, new String [] {e.getLocalizedMessage()}, null);
    }

    /**
     * A string cause attaches no throwable.
     */
    public UPDATER114(String cause) {
        super(null, new String[] {cause}, null);
    }
}
