package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Abort exception for a failed RAC database upgrade on CRS, built with a custom message.
 */
@AutoUpgExceptionMsg(msg = "Unable to upgrade RAC database on CRS")
public class UPG3106 extends AutoUpgAbortException {

    public UPG3106(String customMsg) {
        super(customMsg);
    }

}
