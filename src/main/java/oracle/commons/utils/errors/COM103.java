/*
 * File read failure; the cause is kept and the file name fills the bracketed {0}.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to read file [{0}]")
public class COM103 extends CommonException {
    public COM103(Throwable cause, String filename) {
        super(cause, new String[]{filename}, null);
    }
}
