/*
 * Catalog upgrade failure; the caller's text fills {0}, with no cause or custom message kept.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * RMAN catalogs upgrade failed
 *
 */
@AutoUpgExceptionMsg(msg = "Error upgrading RMAN catalog: {0}")
public class COM137 extends CommonException {
    public COM137(final String customMsg) {
        super(null, new String[]{customMsg}, null);
    }
}
