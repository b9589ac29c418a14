package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Abort exception for failure to stop the current instance, built with a custom message.
 */
@AutoUpgExceptionMsg(msg = "Unable to stop current instance")
public class UPG3109 extends AutoUpgAbortException {

    public UPG3109(String customMsg) {
        super(customMsg);
    }

}
