package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Runtime exception during database fixup action execution
 *
 */
@AutoUpgExceptionMsg(msg = "Runtime exception during fixup execution")
public class COM134 extends CommonException {
    public COM134(final String customMsg) {
        super(null, null, customMsg);
    }
}
