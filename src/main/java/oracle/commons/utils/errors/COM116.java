/*
 * Internal utility error: {0} takes the utility name from BootSettings, {1} either the throwable's
 * message (kept as cause) or the given details string.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;
import oracle.commons.boot.BootSettings;

/**
 * Internal error of the running utility
 *
 */
@AutoUpgExceptionMsg(msg = "{0} internal error : {1}.")
public class COM116 extends CommonException {
    public COM116(final Throwable e) {
        super(e, new String[]{BootSettings.utilityName.get(), e.getMessage()}, null);
    }

    public COM116(final String details) {
        super(null, new String[]{BootSettings.utilityName.get(), details}, null);
    }
}
