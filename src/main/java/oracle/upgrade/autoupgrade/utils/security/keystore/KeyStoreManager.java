package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Supplier;

import oracle.commons.utils.errors.TDE100;
import oracle.commons.utils.errors.TDE103;
import oracle.commons.utils.errors.TDE104;
import oracle.commons.utils.errors.TDE105;
import oracle.commons.utils.errors.TDE106;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

/**
 * Reads, changes and writes the keystore of the utility: a wallet directory holding the
 * password-protected keystore (ewallet.p12) and, if the user wants it, its auto-login form
 * (cwallet.sso) that opens without the password.
 *
 * Changes stay in memory until {@link #save(BufferedReader)}.
 */
public class KeyStoreManager {

  private static final int MIN_PASSWORD_LENGTH = 8;

  private final Path keyStoreDir;
  private final UpgLogger logger;
  private final boolean autoLoginOnly;
  private final Language lang = Language.getInstance();
  private final PasswordConsoleUtils utils;
  private final OracleWallet wallet = new OracleWallet();
  private WalletState walletState = WalletState.NEW;
  private char[] keyStorePassword;
  private boolean modified;

  /**
   * @param keyStoreDir the wallet directory
   * @param logger the logger
   */
  public KeyStoreManager(Path keyStoreDir, UpgLogger logger) {
    this(keyStoreDir, logger, false);
  }

  /**
   * @param keyStoreDir the wallet directory
   * @param logger the logger
   * @param autoLoginOnly true for a keystore kept in its auto-login form only, without password
   */
  public KeyStoreManager(Path keyStoreDir, UpgLogger logger, boolean autoLoginOnly) {
    this.keyStoreDir = keyStoreDir;
    this.logger = logger;
    this.autoLoginOnly = autoLoginOnly;
    this.utils = new PasswordConsoleUtils(logger);
  }

  public OracleWallet getOracleWallet() {
    return wallet;
  }

  public String getKeyStoreDir() {
    return keyStoreDir.toString();
  }

  public WalletState getWalletState() {
    return walletState;
  }

  /**
   * @return true if the directory holds a password-protected keystore
   */
  public boolean exists() {
    return OracleWallet.exists(getKeyStoreDir());
  }

  /**
   * @return true if the directory holds an auto-login keystore
   */
  public boolean autoLoginExists() {
    return OracleWallet.autoLoginExists(getKeyStoreDir());
  }

  /**
   * @return true if secrets were changed since the keystore was read or saved
   */
  public boolean isModified() {
    return modified;
  }

  /**
   * Starts a new, empty keystore. Unless the keystore is auto-login only, the user is asked
   * for the password of the new keystore.
   *
   * @throws TDE103 if no valid password was given
   */
  public void init() throws TDE103 {
    logger.info(lang.entxt("LOG_ONE_VALUE", getKeyStoreDir()));
    if (!autoLoginOnly) {
      final char[] password;
      try {
        password = utils.readNewSecret("KSM_NEW_KEYSTORE_PASSWORD", "KSM_CONFIRM_KEYSTORE_PASSWORD");
      } catch (IOException e) {
        throw new TDE103(e);
      }
      init(password);
      CommonTDEUtils.clearCharArray(password);
    } else {
      walletState = WalletState.CREATED;
      modified = true;
    }
  }

  /**
   * Starts a new, empty keystore protected by the given password.
   *
   * @param password the password of the new keystore
   * @throws TDE103 if the password is missing or too short
   */
  public void init(char[] password) throws TDE103 {
    if (password == null || password.length < MIN_PASSWORD_LENGTH) {
      throw new TDE103(new IllegalArgumentException(lang.entxt("KSM_PASSWORD_TOO_SHORT", MIN_PASSWORD_LENGTH)));
    }
    CommonTDEUtils.clearCharArray(keyStorePassword);
    keyStorePassword = password.clone();
    walletState = WalletState.CREATED;
    modified = true;
  }

  /**
   * Reads the keystore of the directory: its auto-login form when no password is given and
   * that form exists, else its password-protected form, asking the user for the password when
   * none is given.
   *
   * @param printLoadingMsg true to tell the user which keystore is read
   * @param pw the keystore password, or null
   * @throws TDE104 if the auto-login keystore can't be read
   * @throws TDE105 if the password keystore is missing, can't be read or the password is wrong
   */
  public void load(boolean printLoadingMsg, char[] pw) throws TDE104, TDE105 {
    if (printLoadingMsg) {
      StdUtil.println(lang.txt("KSM_LOADING", getKeyStoreDir()));
    }
    logger.info(lang.entxt("KSM_LOADING", getKeyStoreDir()));
    if (pw == null && autoLoginExists()) {
      try {
        wallet.open(getKeyStoreDir(), null);
      } catch (IOException e) {
        throw new TDE104(e);
      }
      walletState = WalletState.AUTO_LOGIN;
      modified = false;
      return;
    }
    if (!exists()) {
      throw new TDE105(new FileNotFoundException(keyStoreDir.resolve(OracleWallet.PASSWORD_WALLET).toString()));
    }
    char[] password = pw;
    try {
      if (password == null) {
        password = utils.readSecret("KSM_ENTER_KEYSTORE_PASSWORD");
        if (password == null) {
          throw new TDE105(new IOException(lang.entxt("KSM_EMPTY_SECRET")));
        }
      }
      wallet.open(getKeyStoreDir(), password);
      CommonTDEUtils.clearCharArray(keyStorePassword);
      keyStorePassword = password.clone();
    } catch (IOException e) {
      throw new TDE105(e);
    } finally {
      if (password != pw) {
        CommonTDEUtils.clearCharArray(password);
      }
    }
    walletState = WalletState.LOADED;
    modified = false;
  }

  public boolean hasAlias(String alias) throws TDE100 {
    try {
      return wallet.getSecretStore().containsAlias(alias);
    } catch (IOException | OracleSecretStoreException e) {
      throw new TDE100(e);
    }
  }

  public boolean hasCredentials(String cMap, String cKey) throws TDE100 {
    try {
      return wallet.getSecretStore().containsCredential(cMap, cKey);
    } catch (IOException | OracleSecretStoreException e) {
      throw new TDE100(e);
    }
  }

  /**
   * Asks the user for the secret of an alias (twice) and stores it, replacing the former one.
   * An empty secret or two different entries store nothing.
   *
   * @param alias the alias
   * @throws TDE100 if the secret can't be read or stored
   * @throws TDE105 if no keystore was read or created
   */
  public void addAlias(String alias) throws TDE100, TDE105 {
    checkReady();
    final char[] secret;
    try {
      secret = utils.readNewSecret("KSM_ENTER_SECRET", "KSM_CONFIRM_SECRET", alias);
    } catch (IOException e) {
      throw new TDE100(e);
    }
    if (secret == null) {
      return;
    }
    addAlias(alias, () -> secret);
  }

  /**
   * Stores a secret under an alias, replacing the former one.
   *
   * @param alias the alias
   * @param secretSupplier gives the secret; it is cleared once stored
   * @throws TDE100 if the secret is empty or can't be stored
   * @throws TDE105 if no keystore was read or created
   */
  public void addAlias(String alias, Supplier<char[]> secretSupplier) throws TDE100, TDE105 {
    checkReady();
    final char[] secret = secretSupplier.get();
    try {
      if (secret == null || secret.length == 0) {
        throw new TDE100(new IllegalArgumentException(lang.entxt("KSM_EMPTY_SECRET")));
      }
      wallet.getSecretStore().setSecret(alias, secret);
      modified = true;
      logger.info(lang.entxt("KSM_ALIAS_ADDED", alias));
    } catch (IOException | OracleSecretStoreException e) {
      throw new TDE100(e);
    } finally {
      CommonTDEUtils.clearCharArray(secret);
    }
  }

  /**
   * @param alias the alias
   * @return true if the alias was there and was removed
   * @throws TDE100 if the keystore can't be changed
   */
  public boolean deleteAlias(String alias) throws TDE100 {
    try {
      if (!wallet.getSecretStore().containsAlias(alias)) {
        return false;
      }
      wallet.getSecretStore().deleteSecret(alias);
      modified = true;
      logger.info(lang.entxt("KSM_ALIAS_DELETED", alias));
      return true;
    } catch (IOException | OracleSecretStoreException e) {
      throw new TDE100(e);
    }
  }

  /**
   * Asks the user for the secret of a user (twice) and stores the credential, replacing the
   * former one.
   *
   * @param cMap the credential map
   * @param cKey the credential key
   * @param user the user name
   * @throws TDE100 if the secret can't be read or stored
   * @throws TDE105 if no keystore was read or created
   */
  public void addCredentials(String cMap, String cKey, String user) throws TDE100, TDE105 {
    checkReady();
    char[] secret = null;
    try {
      secret = utils.readNewSecret("KSM_ENTER_SECRET", "KSM_CONFIRM_SECRET", user);
      if (secret == null) {
        return;
      }
      wallet.getSecretStore().createCredential(cMap, cKey, user, secret);
      modified = true;
      logger.info(lang.entxt("KSM_ALIAS_ADDED", cMap + "/" + cKey));
    } catch (IOException | OracleSecretStoreException e) {
      throw new TDE100(e);
    } finally {
      CommonTDEUtils.clearCharArray(secret);
    }
  }

  /**
   * @param cMap the credential map
   * @param cKey the credential key
   * @return true if the credential was there and was removed
   * @throws TDE100 if the keystore can't be changed
   */
  public boolean deleteCredentials(String cMap, String cKey) throws TDE100 {
    try {
      if (!wallet.getSecretStore().containsCredential(cMap, cKey)) {
        return false;
      }
      wallet.getSecretStore().deleteCredential(cMap, cKey);
      modified = true;
      logger.info(lang.entxt("KSM_ALIAS_DELETED", cMap + "/" + cKey));
      return true;
    } catch (IOException | OracleSecretStoreException e) {
      throw new TDE100(e);
    }
  }

  /**
   * Writes the keystore files. The password-protected form is written with the keystore
   * password (asked for when the keystore was opened in its auto-login form); then the user is
   * asked whether the auto-login form is wanted, and it is written or removed. A keystore kept
   * in its auto-login form only writes that form.
   *
   * @param answers where the answer to the auto-login question is read from
   * @throws TDE106 if the files can't be written or the password is wrong
   */
  public void save(BufferedReader answers) throws TDE106 {
    try {
      if (walletState == WalletState.NEW) {
        throw new IOException(lang.entxt("KSM_NOT_LOADED"));
      }
      if (autoLoginOnly) {
        wallet.createSSO(getKeyStoreDir());
        modified = false;
        return;
      }
      if (keyStorePassword == null) {
        final char[] password = utils.readSecret("KSM_ENTER_KEYSTORE_PASSWORD");
        if (password == null) {
          throw new IOException(lang.entxt("KSM_EMPTY_SECRET"));
        }
        // The password must open the keystore being replaced
        new OracleWallet().open(getKeyStoreDir(), password);
        keyStorePassword = password;
      }
      wallet.saveAs(getKeyStoreDir(), keyStorePassword);
      StdUtil.print(lang.txt("KSM_CREATE_AUTO_LOGIN"));
      final String answer = answers.readLine();
      if (answer != null && answer.trim().toUpperCase().startsWith("Y")) {
        wallet.createSSO(getKeyStoreDir());
        utils.printToScreenAndLog("KSM_AUTO_LOGIN_CREATED", getKeyStoreDir());
      } else if (OracleWallet.deleteSSO(getKeyStoreDir())) {
        utils.printToScreenAndLog("KSM_AUTO_LOGIN_REMOVED", getKeyStoreDir());
      }
      if (walletState == WalletState.CREATED) {
        walletState = WalletState.LOADED;
      }
      modified = false;
      utils.printToScreenAndLog("KSM_SAVED", getKeyStoreDir());
    } catch (IOException e) {
      throw new TDE106(e);
    }
  }

  /**
   * Forgets the keystore password kept for saving.
   */
  public void close() {
    CommonTDEUtils.clearCharArray(keyStorePassword);
    keyStorePassword = null;
  }

  private void checkReady() throws TDE105 {
    if (walletState == WalletState.NEW) {
      throw new TDE105(new IllegalStateException(lang.entxt("KSM_NOT_LOADED")));
    }
  }
}
