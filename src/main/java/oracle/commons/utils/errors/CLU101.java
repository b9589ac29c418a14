/*
 * Unknown storage type for an spfile; the cause is kept and the caller's text naming the spfile
 * fills {0}.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Cannot determine the storage type for spfile {0}")
public class CLU101 extends CommonException {
    public CLU101(Throwable cause, String customMsg) {
        super(cause, new String[]{customMsg}, null);
    }
}
