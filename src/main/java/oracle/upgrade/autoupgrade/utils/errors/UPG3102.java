package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Abort exception for failure to shut down a RAC database, built with or without a custom message.
 */
@AutoUpgExceptionMsg(msg = "Unable to shutdown RAC database")
public class UPG3102 extends AutoUpgAbortException {

    public UPG3102() {
        super();
    }

    public UPG3102(String customMsg) {
        super(customMsg);
    }

}
