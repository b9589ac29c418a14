package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Abort exception for failure to change ORACLE HOME in CRS during an RU operation, built with a
 * custom message.
 */
@AutoUpgExceptionMsg(msg = "Unable to modify ORACLE HOME in CRS while performing a RU operation")
public class UPG3117 extends AutoUpgAbortException{
	
    public UPG3117(String customMsg) {
        super(customMsg);
    }

}
