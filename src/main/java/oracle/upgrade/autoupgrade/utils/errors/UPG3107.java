package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Abort exception for a failed CRS spfile update; it keeps the cause, passes null as the middle
 * argument and carries a custom message.
 */
@AutoUpgExceptionMsg(msg = "Unable to update spfile information on CRS")
public class UPG3107 extends AutoUpgAbortException {

    public UPG3107(Throwable cause, String customMsg) {
        super(cause, null, customMsg);
    }

}
