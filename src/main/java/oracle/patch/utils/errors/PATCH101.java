/*
 * Error raised when a gold image of an Oracle home cannot be created; the home fills {0}, and no
 * cause is kept.
 */
package oracle.patch.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Failed to create a gold image of the Oracle home {0}")
public class PATCH101 extends AutoPatchException {

    public PATCH101(String oracleHome) {
        super(null, new String[] {oracleHome}, null);
    }
}
