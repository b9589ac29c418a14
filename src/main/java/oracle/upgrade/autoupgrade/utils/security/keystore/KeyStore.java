package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.commons.config.KeyStoreSupplier;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.io.StdUtil;

/**
 * The secrets the running utility was given (database passwords, TDE keystore passwords,
 * download site credentials, ...).
 *
 * The secrets are never handed out as values: a caller passes a consumer that receives the
 * secret and the secret is cleared once the consumer returns.
 *
 * One keystore is current for the whole utility: {@link #getInstance()}. It is the one set by
 * {@link #setInstance(KeyStore)}, else the one built by the supplier set by
 * {@link #setSupplier(KeyStoreSupplier)}, else an empty keystore.
 */
public abstract class KeyStore {

  private static KeyStore instance;
  private static KeyStoreSupplier supplier;

  /**
   * @return the current keystore of the utility
   */
  public static synchronized KeyStore getInstance() {
    if (instance == null) {
      if (supplier != null) {
        try {
          instance = supplier.get();
        } catch (CommonException e) {
          StdUtil.errPrintln(e.getCustomCause(false));
        }
      }
      if (instance == null) {
        return EmptyKeyStore.EMPTY;
      }
    }
    return instance;
  }

  /**
   * Makes a keystore the current one.
   *
   * @param keyStore the keystore, null to go back to the supplier or the empty keystore
   */
  public static synchronized void setInstance(KeyStore keyStore) {
    instance = keyStore;
  }

  /**
   * Sets how the current keystore is built the first time it is asked for.
   *
   * @param keyStoreSupplier the supplier, null for none
   */
  public static synchronized void setSupplier(KeyStoreSupplier keyStoreSupplier) {
    supplier = keyStoreSupplier;
    instance = null;
  }

  /**
   * Forgets the current keystore and its supplier.
   */
  public static synchronized void reset() {
    instance = null;
    supplier = null;
  }

  /**
   * @param keystoreAlias the alias of a secret
   * @return true if the keystore holds a secret under the alias
   * @throws CommonException if the keystore can't be read
   */
  public abstract boolean hasAlias(String keystoreAlias) throws CommonException;

  /**
   * Hands the secret of an alias to a consumer (null if the alias is unknown).
   *
   * @param passwordConsumer receives the secret
   * @param keystoreAlias the alias
   * @throws CommonException if the keystore can't be read or the consumer fails
   */
  public abstract void usePassword(PasswordConsumer passwordConsumer, String keystoreAlias) throws CommonException;

  /**
   * @param cMap the credential map
   * @param cKey the credential key
   * @return true if the keystore holds that credential
   * @throws CommonException if the keystore can't be read
   */
  public abstract boolean hasCredentials(String cMap, String cKey) throws CommonException;

  /**
   * Hands the user name and the secret of a credential to a consumer (nulls if unknown).
   *
   * @param credentialConsumer receives the credential
   * @param cMap the credential map
   * @param cKey the credential key
   * @throws CommonException if the keystore can't be read or the consumer fails
   */
  public abstract void useCredentials(CredentialConsumer credentialConsumer, String cMap, String cKey)
      throws CommonException;

  /**
   * @return the directory of the keystore files, if the keystore has files
   */
  public abstract Optional<Path> getKeyStoreDir();

  /**
   * @return true once the keystore content is available (read or created)
   */
  abstract boolean hasBeenLoaded();

  /**
   * @return the aliases of the secrets of the keystore
   * @throws CommonException if the keystore can't be read
   */
  public abstract List<String> getAllAliases() throws CommonException;

  /**
   * The keystore of a utility given no keystore: it holds no secret.
   */
  private static final class EmptyKeyStore extends KeyStore {
    private static final EmptyKeyStore EMPTY = new EmptyKeyStore();

    @Override
    public boolean hasAlias(String keystoreAlias) {
      return false;
    }

    @Override
    public void usePassword(PasswordConsumer passwordConsumer, String keystoreAlias) throws CommonException {
      passwordConsumer.usePassword(null);
    }

    @Override
    public boolean hasCredentials(String cMap, String cKey) {
      return false;
    }

    @Override
    public void useCredentials(CredentialConsumer credentialConsumer, String cMap, String cKey)
        throws CommonException {
      credentialConsumer.useCredentials(null, null);
    }

    @Override
    public Optional<Path> getKeyStoreDir() {
      return Optional.empty();
    }

    @Override
    boolean hasBeenLoaded() {
      return true;
    }

    @Override
    public List<String> getAllAliases() {
      return Collections.emptyList();
    }
  }
}
