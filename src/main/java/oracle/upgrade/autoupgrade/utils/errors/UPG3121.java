/*
 * Abort exception for failure to start a named instance; node fills {0} and the cause is kept.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Unable to start instance {0}")
public class UPG3121 extends AutoUpgAbortException {

    public UPG3121(String node,Throwable e) {
        super(e, new String[] {node},null);
    }


}
