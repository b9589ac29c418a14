package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.TDE100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.exception.OracleSecretNotFoundException;

/**
 * The PopulatedKeyStore class populates keystore data from an OracleWallet
 *
 * It is a subclass of <code>KeyStore</code>, providing the concrete implementation
 * of the API based on extracting information from an Oracle wallet.
 *
 */
public class PopulatedKeyStore extends KeyStore {

  /**
   * Constructor.
   *
   * @param keyStore the directory containing key store files, including <code>ewallet.p12</code>
   * @param logger The AutoUpgrade logger
   * @throws CommonException if loading the key store or load password fails
   */
  public PopulatedKeyStore(Path keyStore, UpgLogger logger, boolean printLoadingMsg) throws CommonException {
    this(keyStore, logger, printLoadingMsg, null);
  }

  /**
   * Constructor.
   *
   * @param keyStore the directory containing key store files, including <code>ewallet.p12</code>
   * @param logger The AutoUpgrade logger
   * @throws CommonException if loading the key store fails
   */
  public PopulatedKeyStore(Path keyStore, UpgLogger logger, boolean printLoadingMsg, char[] pw) throws CommonException {
    keyStoreManager = new KeyStoreManager(keyStore, logger);
    load(printLoadingMsg, pw);
  }

  /**
   * Returns a PopulatedKeyStore based on the (local file in) key store directory "keyStore".
   * If an auto-open wallet (<code>cwallet.sso</code>) is available, it is used.
   * Otherwise the file <code>ewallet.p12</code> is used and password-protected using the <code>pw</code> parameter.
   *
   * @param keyStore the key store directory
   * @param logger the AutoUpgrade logger
   * @param pw the password to use for <code>ewallet.p12</code> if it is used instead of <code>cwallet.sso</code>
   * @return a PopulatedKeyStore
   * @throws CommonException if loading of the wallet fails
   */
  public static PopulatedKeyStore useAutoLoginIfAvailable(Path keyStore, UpgLogger logger, char[] pw) throws CommonException {

    final Path cwalletPath = keyStore.resolve("cwallet.sso");
    final PopulatedKeyStore newKeyStore;
    if (Files.exists(cwalletPath)) {
      newKeyStore = new AutoLoginKeystore(keyStore, logger);
    } else {
      newKeyStore = new PopulatedKeyStore(keyStore, logger, false, pw);
    }
    final Language lang = Language.getInstance();
    logger.info(lang.entxt("LOG_ONE_VALUE", Utilities.getClassName(newKeyStore.getClass())));
    return newKeyStore;
  }

  /**
   * Constructor for derived classes like AutoLoginKeystore
   *
   * @param keyStoreManager the keyStoreManager
   */
  PopulatedKeyStore(KeyStoreManager keyStoreManager) {
    this.keyStoreManager = keyStoreManager;
  }

  void load(boolean printLoadingMsg, char[] pw) throws CommonException {
    keyStoreManager.load(printLoadingMsg, pw);
  }

  @Override
  public boolean hasAlias(String keystoreAlias) throws CommonException {
    return keyStoreManager.hasAlias(keystoreAlias);
  }

  @Override
  public void usePassword(PasswordConsumer passwordConsumer, String keystoreAlias) throws CommonException {
    char[] pw = null;
    try {
      pw = getPassword(keystoreAlias);
      passwordConsumer.usePassword(pw);
    } finally {
      CommonTDEUtils.clearCharArray(pw);
    }

  }

  @Override
  public boolean hasCredentials(String cMap, String cKey) throws CommonException {
    return keyStoreManager.hasCredentials(cMap, cKey);
  }

  @Override
  public void useCredentials(CredentialConsumer credentialConsumer, String cMap, String cKey) throws CommonException {
    char[] secret = null;
    try {
      final String username = getUsernameCredential(cMap, cKey);
      secret = getPasswordCredential(cMap, cKey);
      credentialConsumer.useCredentials(username, secret);
    } finally {
      CommonTDEUtils.clearCharArray(secret);
    }
  }

  @Override
  public Optional<Path> getKeyStoreDir() {
    return Optional.of(Paths.get(keyStoreManager.getKeyStoreDir()));
  }

  @Override
  boolean hasBeenLoaded() {
    return keyStoreManager.getWalletState() != WalletState.NEW;
  }

  @Override
  public List<String> getAllAliases() throws CommonException {
    try {
      return Collections.list(keyStoreManager.getOracleWallet().getSecretStore().internalAliases());
    } catch (IOException | OracleSecretStoreException e) {
      throw new TDE100(e);
    }
  }

  private char[] getPassword(String keystoreAlias) throws CommonException {
    if (keystoreAlias == null) {
      return null;
    }

    try {
      return keyStoreManager.getOracleWallet().getSecretStore().getSecret(keystoreAlias);
    } catch (IOException | OracleSecretStoreException e) {
      throw new TDE100(e);
    }
  }

  private String getUsernameCredential(String cMap, String cKey) throws CommonException {
    if (cMap != null && cKey != null) {
      try {
        return keyStoreManager.getOracleWallet().getSecretStore().getUsernameCredential(cMap, cKey);
      } catch (OracleSecretNotFoundException e) {
        return null;
      } catch (IOException | OracleSecretStoreException e) {
        throw new TDE100(e);
      }
    }
    return null;
  }

  private char[] getPasswordCredential(String cMap, String cKey) throws CommonException {
    if (cMap != null && cKey != null) {
      try {
        return keyStoreManager.getOracleWallet().getSecretStore().getPasswordCredential(cMap, cKey);
      } catch (OracleSecretNotFoundException e) {
        return null;
      } catch (IOException | OracleSecretStoreException e) {
        throw new TDE100(e);
      }
    }
    return null;
  }

  final KeyStoreManager keyStoreManager;
}
