/*
 * Directory delete failure; the cause is kept and directory.toString() fills the bracketed {0}, so
 * a null Path throws NullPointerException.
 */
package oracle.commons.utils.errors;

import java.nio.file.Path;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Unable to delete a directory
 */
@AutoUpgExceptionMsg(msg = "Error deleting directory [{0}]")
public class COM138 extends CommonException {
    public COM138(Throwable cause, Path directory) {
        super(cause, new String[]{directory.toString()}, null);
    }
}
