/*
 * Error raised when the gold image to extract is missing; the message has no placeholders, so the
 * values array is empty.
 */
package oracle.patch.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The gold image file to extract into the target Oracle home could not be found")
public class PATCH104 extends AutoPatchException {

    public PATCH104() {
        super(null, new String[] {}, null);
    }
}
