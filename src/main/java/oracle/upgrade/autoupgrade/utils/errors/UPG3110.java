package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Abort exception for failure to downgrade RAC source binaries on CRS, built with a custom
 * message.
 */
@AutoUpgExceptionMsg(msg = "Unable to downgrade RAC database source binaries on CRS")
public class UPG3110 extends AutoUpgAbortException {

    public UPG3110(String customMsg) {
        super(customMsg);
    }

}
