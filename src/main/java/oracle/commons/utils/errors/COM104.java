/*
 * Generic utility run failure; the utility name fills {0}, with no cause or custom message.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Running Oracle utility [{0}] failed.")
public class COM104 extends CommonException {
    public COM104(String utilityName) {
        super(null, new String[]{utilityName}, null);
    }
}
