package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Abort exception for failure to enable a RAC database on CRS, built with a custom message.
 */
@AutoUpgExceptionMsg(msg = "Failed to enable RAC database on CRS")
public class UPG3108 extends AutoUpgAbortException {

    public UPG3108(String customMsg) {
        super(customMsg);
    }

}
