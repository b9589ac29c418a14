/*
 * Directory creation failure; the cause is kept and directory.toString() fills {0}, so a null Path
 * throws NullPointerException.
 */
package oracle.commons.utils.errors;

import java.nio.file.Path;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Error creating directory [{0}]")
public class COM107 extends CommonException {
    public COM107(Throwable cause, Path directory) {
        super(cause, new String[]{directory.toString()}, null);
    }
}
