package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

/**
 * Abort exception for a failed run of the utlfixdirs.sql restoration fixup from the target home,
 * wrapping the cause.
 */
@AutoUpgExceptionMsg(msg = "Error running restoration fixup command file utlfixdirs.sql from target home")
public class UPG5003 extends AutoUpgAbortException {

  public UPG5003(Throwable cause) {
      super(cause);
  }

}
