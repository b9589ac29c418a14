package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Abort exception for failure to start a RAC database, built with a custom message.
 */
@AutoUpgExceptionMsg(msg = "Unable to start RAC database")
public class UPG3105 extends AutoUpgAbortException {

    public UPG3105(String customMsg) {
        super(customMsg);
    }

}
