package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Abort exception for a RAC database still up after srvctl stop database, which points to a manual
 * start outside CRS, built without arguments.
 */
@AutoUpgExceptionMsg(msg = "After executing \"srvctl stop database\", AutoUpgrade sees that the RAC database is still up, which suggests that "
        + "the database was started up manually and not via CRS. This condition can cause AutoUpgrade to stop the current job.")
public class UPG3113 extends AutoUpgAbortException {

}
