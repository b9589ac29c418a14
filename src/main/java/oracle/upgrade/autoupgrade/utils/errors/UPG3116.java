package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Abort exception for failure to update spfile information through srvctl, built with a custom
 * message.
 */
@AutoUpgExceptionMsg(msg = "Failure updating spfile information in server control (srvctl)")
public class UPG3116 extends AutoUpgAbortException {

    public UPG3116(String customMsg) {
        super(customMsg);
    }

}
