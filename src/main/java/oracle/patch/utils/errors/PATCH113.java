/*
 * Error raised when the binary options of an Oracle home cannot be determined; the home fills the
 * message.
 */
package oracle.patch.utils.errors;

import java.nio.file.Path;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to determine the binary options of the Oracle home {0}")
public class PATCH113 extends AutoPatchException {

    public PATCH113(Path oracleHome) {
        super(null, new Object[] {oracleHome}, null);
    }
}
