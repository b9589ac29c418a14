/*
 * Wraps an IllegalStateException as the cause; the fixed message takes no arguments.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "An illegal state has been detected")
public class COM109 extends CommonException {

    public COM109(IllegalStateException cause) {
        super(cause, new String[]{}, null);
    }
}
