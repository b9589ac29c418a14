/*
 * Abort exception for a failed services action on one node, keeping the underlying cause.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to {0} services on node {1}")
public class UPG3119 extends AutoUpgAbortException {

    /**
     * Argument order must match the message: msg fills {0} and node fills {1}.
     */
    public UPG3119(String msg, String node, Throwable e) {
        super(e, new String[] {msg,node},null);
    }


}
