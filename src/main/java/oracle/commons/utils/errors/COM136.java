/*
 * Runtime failure while processing the network configuration utility; the caller's custom text
 * fills {0}, with no cause kept.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Runtime exception processing NetCA utility
 */
@AutoUpgExceptionMsg(msg = "Runtime exception processing NetCA utility : {0}")
public class COM136 extends CommonException {
    public COM136(final String customMsg) {
        super(null, new String[]{customMsg}, null);
    }
}
