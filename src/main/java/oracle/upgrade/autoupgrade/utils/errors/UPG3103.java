/*
 * Abort exception for failure to disable a RAC database, built with or without a custom message.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Failed to disable RAC database")
public class UPG3103 extends AutoUpgAbortException {

    public UPG3103() {
        super();
    }

    public UPG3103(String customMsg) {
        super(customMsg);
    }

}
