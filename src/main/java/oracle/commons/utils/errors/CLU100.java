/*
 * Cluster operation failure; the cause is kept and the caller's custom text fills {0} at the end
 * of the message.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "A cluster exception has occurred during a RAC operation {0}")
public class CLU100 extends CommonException {
    public CLU100(Throwable cause, String customMsg) {
        super(cause, new String[]{customMsg}, null);
    }
}
