/*
 * Failed ERROR-severity check with no working fixup; the running utility's name fills {0}, and the
 * custom message also goes to a status builder.
 */
package oracle.commons.utils.errors;

import java.util.function.Function;

import oracle.commons.annotations.AutoUpgExceptionMsg;
import oracle.commons.boot.BootSettings;
import oracle.commonx.lang.Language;

/**
 * Fixup check failed with severity = "ERROR"
 *
 */
@AutoUpgExceptionMsg(msg = "A failed check has an ERROR severity but the fixup is unavailable or failed to " +
        "correct the problem. Manually fix the problem and rerun {0}")
public class COM114 extends CommonException {

    public COM114(String customMsg) {
        super(null, new String[]{BootSettings.utilityName.get()}, customMsg, getStatus(customMsg));
    }

    /**
     * Runs later on the exception: marks it as not an execution error, sets the cause to localized
     * FAILED text and the error message to msg.
     */
    private static Function<CommonException, Status> getStatus(final String msg) {
        return e -> new Status(e).setExecutionError(false)
                .setCause(Language.getInstance().txt("FAILED")).setErrorMsg(msg);
    }
}
