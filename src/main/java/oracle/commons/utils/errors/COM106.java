/*
 * Wraps an observed failure: the cause is kept and the caller's description of it fills {0}.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The following failure was observed: {0}")
public class COM106 extends CommonException {
    public COM106(Throwable cause, String failure) {
        super(cause, new String[]{failure}, null);
    }
}
