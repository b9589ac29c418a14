/*
 * File delete failure; the cause is kept and the file name fills the bracketed {0}.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to delete file [{0}]")
public class COM108 extends CommonException {
    public COM108(Throwable cause, String fileName) {
        super(cause, new String[]{fileName}, null);
    }
}
