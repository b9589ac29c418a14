package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Abort exception for failure to update the password file location through srvctl, built with a
 * custom message.
 */
@AutoUpgExceptionMsg(msg = "Failure updating password file location through server control utility (srvctl)")
public class UPG3118 extends AutoUpgAbortException {

    public UPG3118(String customMsg) {
        super(customMsg);
    }

}
