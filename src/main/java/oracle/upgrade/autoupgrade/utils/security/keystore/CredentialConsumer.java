package oracle.upgrade.autoupgrade.utils.security.keystore;

import oracle.commons.utils.errors.CommonException;

/**
 * Receives a credential (user name and secret) read from the keystore. The secret is cleared
 * once the consumer returns, so the consumer must not keep it.
 */
@FunctionalInterface
public interface CredentialConsumer {

  /**
   * @param username the user name, or null when the keystore has no such credential
   * @param secret the secret, or null when the keystore has no such credential
   * @throws CommonException if the consumer fails using the credential
   */
  void useCredentials(String username, char[] secret) throws CommonException;
}
