/*
 * Abort exception for failure to stop a named instance; node fills {0} and the cause is kept.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to stop instance {0}")
public class UPG3120 extends AutoUpgAbortException {

    public UPG3120(String node,Throwable e) {
        super(e, new String[] {node},null);
    }


}
