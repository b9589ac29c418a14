package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "The target CDB needs to have LOCAL UNDO turned OFF when the source is a 12.1.0.2 Non-CDB")
public class UPG4015 extends AutoUpgAbortException {

}
