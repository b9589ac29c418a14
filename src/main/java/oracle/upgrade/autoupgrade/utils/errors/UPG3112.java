package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Abort exception for a RAC start failure after downgrading source binaries on CRS, built with a
 * custom message.
 */
@AutoUpgExceptionMsg(msg = "Unable to start RAC database after downgrade source binaries on CRS")
public class UPG3112 extends AutoUpgAbortException {

    public UPG3112(String customMsg) {
        super(customMsg);
    }

}
