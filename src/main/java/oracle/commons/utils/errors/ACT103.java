/*
 * Reports an invalid internal value during action processing; the value fills {0}, with no cause.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Action processing failed - Invalid internal value {0}")
public class ACT103 extends CommonException {
    public ACT103(String option) {
        super(null, new String[]{option}, null);
    }
}
