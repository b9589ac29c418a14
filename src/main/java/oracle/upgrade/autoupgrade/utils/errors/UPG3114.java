package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Abort exception for failure to remove the database from clusterware, built with a custom
 * message.
 */
@AutoUpgExceptionMsg(msg = "Database could not be removed from clusterware.")
public class UPG3114 extends AutoUpgAbortException {

    public UPG3114(String customMsg) {
        super(customMsg);
    }

}
