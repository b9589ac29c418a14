package oracle.patch.utils.errors;

import oracle.commons.annotations.SkipExceptionMsg;
import oracle.commons.utils.errors.CommonException;

/**
 * Base class of the coded errors raised by the patch utility.
 *
 * The error name is taken from the name of the subclass (e.g. PATCH-100) and
 * its message from the {@code @AutoUpgExceptionMsg} annotation of the subclass.
 */
@SkipExceptionMsg
public abstract class AutoPatchException extends CommonException {

    private static final long serialVersionUID = 4637813076420135227L;

    /**
     * Constructor responsible to create an object of that internal type
     *
     * @param cause     the cause of the error, may be null
     * @param values    the replacements of the message
     * @param customMsg a custom message, null to use the default one
     */
    protected AutoPatchException(Throwable cause, Object[] values, String customMsg) {
        super(cause, values, customMsg);
    }
}
