package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Abort exception for failure to enable RAC source binaries on CRS, built with a custom message.
 */
@AutoUpgExceptionMsg(msg = "Failed to enable RAC database source binaries on CRS")
public class UPG3111 extends AutoUpgAbortException {

    public UPG3111(String customMsg) {
        super(customMsg);
    }

}
