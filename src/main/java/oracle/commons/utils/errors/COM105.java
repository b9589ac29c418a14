/*
 * Failure setting an environment variable through the cluster tool; the cause is kept and the
 * variable name fills {0}.
 */
package oracle.commons.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to set {0} environmental variable in srvctl")
public class COM105 extends CommonException {
    public COM105(Throwable cause, String envKey) {
        super(cause, new String[]{envKey}, null);
    }
}
