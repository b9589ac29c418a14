/*
 * Rejects an unsupported local option; the option string fills {0}, with no cause attached.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unsupported local executable option: {0}")
public class ACT102 extends CommonException {
    public ACT102(String option) {
        super(null, new String[]{option}, null);
    }
}
