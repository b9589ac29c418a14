/*
 * Utility run failed because its file is missing; the utility name fills {0}, with no cause kept.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Running Oracle utility [{0}] failed. File does not exist.")
public class COM102 extends CommonException {
    public COM102(String utility) {
        super(null, new String[]{utility}, null);
    }
}
