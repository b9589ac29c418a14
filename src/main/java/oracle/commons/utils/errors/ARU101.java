/*
 * Connection failure for an unexpected response; the message has no slots, so the argument array
 * is empty.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Connection Failed - Unexpected Response")
public class ARU101 extends CommonException {
    public ARU101() {
        super(null, new String[]{}, null);
    }
}
