/*
 * Exception wrapping the cause when building a JSON or XML document fails; the message has no
 * arguments.
 */
package oracle.patch.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Failed to create JSON/XML document")
public class UPDATER106 extends AutoPatchException {

    public UPDATER106(Throwable cause) {
        super(cause, new String[] {}, null);
    }
}
