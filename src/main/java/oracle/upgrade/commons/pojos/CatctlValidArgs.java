package oracle.upgrade.commons.pojos;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Options of catctl.pl that a job can pass through its catctl_options parameter.
 */
public enum CatctlValidArgs {
  /**
   * Number of processes for the upgrade of CDB$ROOT or a non-CDB
   */
  n,
  /**
   * Number of processes for the upgrade of each PDB
   */
  N,
  /**
   * Take the user tablespaces offline during the upgrade
   */
  T,
  /**
   * Upgrade in the production mode of catctl.pl
   */
  z;

  /**
   * Tell whether a letter names a valid catctl.pl option.
   *
   * @param arg    option letter, case sensitive
   * @param logger logger to trace the result
   * @return true if the letter is one of the options above
   */
  public static boolean isArgValid(String arg, UpgLogger logger) {
    boolean valid = false;
    for (CatctlValidArgs validArg : values()) {
      if (validArg.name().equals(arg)) {
        valid = true;
        break;
      }
    }
    logger.info(Language.getInstance().entxt("LOG_TWO_VALUES", arg, valid));
    return valid;
  }
}
