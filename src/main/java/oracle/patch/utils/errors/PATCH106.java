/*
 * Error raised when a utility cannot be located; the utility's name fills {0}, and no cause is
 * kept.
 */
package oracle.patch.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to locate the utility {0}")
public class PATCH106 extends AutoPatchException {

    public PATCH106(String utility) {
        super(null, new String[] {utility}, null);
    }
}
