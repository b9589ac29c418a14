/*
 * Pfile creation failure; the cause is kept, no message arguments are passed, and the status error
 * message is msg, which the one-argument constructor looks up as the localized CREATE_PFILE_FAILED
 * text.
 */
package oracle.commons.utils.errors;

import java.util.function.Function;

import oracle.commons.annotations.AutoUpgExceptionMsg;
import oracle.commonx.lang.Language;

@AutoUpgExceptionMsg(msg = "Error creating custom pfiles")
public class COM130 extends CommonException {

    public COM130(Throwable cause) {
        this(cause, Language.getInstance().txt("CREATE_PFILE_FAILED"));
    }

    public COM130(Throwable cause, String msg) {
        super(cause, null, null, getStatus(msg));
    }

    private static Function<CommonException, Status> getStatus(final String msg) {
        return e -> new Status(e).setErrorMsg(msg);
    }
}
