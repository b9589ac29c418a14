package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Abort exception for failure to list RAC services, built with a custom message.
 */
@AutoUpgExceptionMsg(msg = "Unable to list RAC services")
public class UPG3100 extends AutoUpgAbortException {

    public UPG3100(String customMsg) {
        super(customMsg);
    }

}
