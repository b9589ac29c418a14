/*
 * File write failure; the cause is kept and the file name fills the bracketed {0}.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error writing file [{0}]")
public class COM100 extends CommonException {
    public COM100(Throwable cause, String fileName) {
        super(cause, new String[]{fileName}, null);
    }
}
