package oracle.upgrade.autoupgrade.utils.security.keystore;

import oracle.commons.utils.errors.CommonException;

/**
 * Carries out the keystore console commands on the secrets of one {@link PasswordGroup}.
 */
public interface GroupProcessor {

  /**
   * @param option the command
   * @param optionParams what the user typed after the group name
   * @throws CommonException if the keystore operation fails
   */
  void process(PasswordConsoleOption option, String optionParams) throws CommonException;

  /**
   * @return the name of the group processed
   */
  String getGroupId();
}
