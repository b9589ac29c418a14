/*
 * Rejects an unsupported global option; the option string fills {0}, with no cause attached.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unsupported global executable option - {0}")
public class ACT101 extends CommonException {
    public ACT101(String option) {
        super(null, new String[]{option}, null);
    }
}
