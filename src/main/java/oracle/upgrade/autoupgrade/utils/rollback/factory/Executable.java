package oracle.upgrade.autoupgrade.utils.rollback.factory;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * Different strategies for undoing the changes
 * made to the system.
 */
public interface Executable {

  /**
   * Execute action.
   */
  public void execute() throws AutoUpgException;

}
