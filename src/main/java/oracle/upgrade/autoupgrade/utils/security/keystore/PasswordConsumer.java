package oracle.upgrade.autoupgrade.utils.security.keystore;

import oracle.commons.utils.errors.CommonException;

/**
 * Receives a secret read from the keystore. The characters are cleared once the consumer
 * returns, so the consumer must not keep them.
 */
@FunctionalInterface
public interface PasswordConsumer {

  /**
   * @param password the secret, or null when the keystore has no such alias
   * @throws CommonException if the consumer fails using the secret
   */
  void usePassword(char[] password) throws CommonException;
}
