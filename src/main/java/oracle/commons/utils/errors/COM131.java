/*
 * Unavailable cryptographic algorithm; the cause is kept and its localized message fills {0}, so a
 * null cause throws NullPointerException.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * A particular cryptographic algorithm is not available
 */
@AutoUpgExceptionMsg(msg = "A particular cryptographic algorithm is not available: {0}.")
public class COM131 extends CommonException {
    public COM131(Throwable cause) {
        super(cause, new String[]{cause.getLocalizedMessage()}, null);
    }
}
