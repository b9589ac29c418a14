/*
 * Turns one '#'-separated row read from the encryption wallet view into an immutable description
 * of a keystore. The constructor splits the row, resolves the wallet directory through the
 * execution environment, maps each field to its enum, and for file-based keystores checks whether
 * the two wallet files exist. getDerivedStatus combines these facts into a single KeyStoreStatus,
 * and for a FILE keystore on non-Windows it may open the wallet directory. The logger and
 * environment are transient, so readObject puts a no-logging logger back after deserialization.
 */
package oracle.commonx.utils.wallet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Paths;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.helpers.AnyFile;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.utils.pojos.WalletFile;
import oracle.upgrade.autoupgrade.utils.security.keystore.AutoLoginKeystore;
import oracle.upgrade.autoupgrade.utils.wallet.KeyStoreStatus;
import oracle.upgrade.autoupgrade.utils.wallet.SqlNetFile;
import oracle.upgrade.autoupgrade.utils.wallet.SqlnetParam;

/**
 * Keystore structure read from a DB.
 *
 */
public class KeyStoreDetails implements Serializable {

  private static final long serialVersionUID = -2030824423576834031L;

  private static final Language lang = Language.getInstance();
  // wallet directory
  private final String walletDir;
  // column wrl_type
  private final WrlType wrlType;
  // column wallet_type
  private final WalletType walletType;
  // column status
  private final WalletStatus walletStatus;
  // column wallet_order
  private final WalletOrder walletOrder;
  // column keystore_mode
  private final KeystoreMode keystoreMode;
  // is this file present in the wallet directory?
  private final boolean cwalletFileExists;
  // is this file present in the wallet directory?
  private final boolean ewalletFileExists;
  /**
   * Database version string supplied by the caller, not read from the row.
   */
  private final String version;
  private final transient ExecutionEnv env;

  /**
   * Not final so readObject can assign a logger after deserialization.
   */
  private transient UpgLogger logger;

  KeyStoreDetails(ExecutionEnv env, String queryResult, UpgLogger logger, String version, String conName,
      String cdbRootDir) {
    this.logger = logger;
    logger.info(lang.entxt("KS_QUERY_RESULTS_RAW", queryResult, conName, cdbRootDir));
    // The -1 limit keeps trailing empty fields, so a row ending in an empty wallet_order such as
    // "d#FILE#OPEN#x#y#" still yields six parts; without it the trailing empty field would be
    // dropped and the length check below would throw.
    String[] parts = queryResult.split("#", -1);
    if (parts.length != 6) {
      throw new IllegalStateException();
    }
    logger.info(lang.entxt("KS_QUERY_RESULTS", parts[0], parts[1], parts[2], parts[3], parts[4]));
    this.env = env;
    // A blank directory column falls back to the CDB root directory when one was given. For
    // example, "  #FILE#..." with cdbRootDir "/u01/wallet" resolves from "/u01/wallet". Otherwise
    // the raw column is used untrimmed.
    final String rawDir = parts[0].trim().isEmpty() && cdbRootDir != null ? cdbRootDir : parts[0];
    // Environment references marked with '$' are expanded first; on Windows the result is expanded
    // again using '%...%' delimiters.
    String walletDirTmp = env.replaceWithEnv(rawDir, '$', null);
    this.walletDir = Constants.IS_WINDOWS ? env.replaceWithEnv(walletDirTmp, '%', '%') : walletDirTmp;
    logger.info(lang.entxt("WALLET_ENV_REPLACEMENT", rawDir, walletDir));
    this.wrlType = WrlType.getEnumFromValue(parts[1]);
    this.walletStatus = WalletStatus.getEnumFromValue(parts[2]);
    this.walletType = WalletType.getEnumFromValue(parts[3]);
    this.keystoreMode = KeystoreMode.getEnumFromValue(parts[4]);
    this.walletOrder = WalletOrder.getEnumFromValue(parts[5]);
    // Only FILE and ASM keystores are checked on disk. OKV and HSM report both files missing, and
    // every other type reports both present. The default branch is also needed so that both final
    // flags are assigned on every path.
    switch (wrlType) {
      case FILE:
      case ASM:
        AnyFile cwalletPath = WalletFile.CWALLET.getAnyFile(walletDir, env, logger);
        AnyFile ewalletPath = WalletFile.EWALLET.getAnyFile(walletDir, env, logger);
        this.cwalletFileExists = AnyFile.exists(cwalletPath);
        this.ewalletFileExists = AnyFile.exists(ewalletPath);
        break;
      case OKV:
      case HSM:
        this.cwalletFileExists = false;
        this.ewalletFileExists = false;
        break;
      default:
        this.cwalletFileExists = true;
        this.ewalletFileExists = true;
    }
    this.version = version;
  }

  public WalletStatus getWalletStatus() {
    return walletStatus;
  }

  public WalletType getInMemoryWalletType() {
    return walletType;
  }

  public WalletOrder getWalletOrder() {
    return walletOrder;
  }

  public boolean isEwalletFileExists() {
    return ewalletFileExists;
  }

  public boolean isCwalletFileExists() {
    return cwalletFileExists;
  }

  /**
   * Derives the usable keystore kind from the location type, the file flags and the in-memory
   * wallet type.
   */
  public KeyStoreStatus getDerivedStatus() {
    switch (wrlType) {
      case ASM:
        // fallthrough
      case FILE:
        // For a file-based keystore, the checks run in order. No wallet files gives NO_FILES, and
        // an ewallet without a cwallet gives PASSWORD_KEYSTORE. Any case with a cwallet falls
        // through to the auto-login check.
        if (!ewalletFileExists && !cwalletFileExists) {
          return KeyStoreStatus.NO_FILES;
        }
        if (ewalletFileExists && !cwalletFileExists) {
          return KeyStoreStatus.PASSWORD_KEYSTORE;
        }
        // On non-Windows FILE keystores, the auto-login wallet is actually opened. A
        // CommonException downgrades the result to PASSWORD_KEYSTORE. ASM, or FILE on Windows, is
        // trusted on the cwallet flag alone.
        if (wrlType == WrlType.FILE && !Constants.IS_WINDOWS) {
          try {
            new AutoLoginKeystore(Paths.get(walletDir), logger);
            return KeyStoreStatus.AUTOLOGIN_KEYSTORE;
          }
          catch (CommonException e) {
            return KeyStoreStatus.PASSWORD_KEYSTORE;
          }
        }
        return KeyStoreStatus.AUTOLOGIN_KEYSTORE;
      case OKV:
      case HSM:
      case UNKNOWN:
        // Without files to inspect, only the wallet type reported by the database decides the
        // result.
        return walletType.isAutoLogin() ? KeyStoreStatus.AUTOLOGIN_KEYSTORE : KeyStoreStatus.UNSUPPORTED_TYPE;
      default:
        // Reached for any WrlType value not listed above, so adding a new enum constant requires a
        // case here.
        throw new IllegalArgumentException(wrlType.name());
    }
  }

  public String getWalletDir() {
    return walletDir;
  }

  public WrlType getWrlType() {
    return wrlType;
  }

  public KeystoreMode getKeystoreMode() {
    return keystoreMode;
  }

  public ExecutionEnv getEnv() {
    return env;
  }

  public String getVersion() {
    return version;
  }

  /**
   * Check if WALLET_LOCATION is defined in sqlnet.ora and ENCRYPTION_WALLET_LOCATION is not.
   *
   * @return true if WALLET_LOCATION is defined in sqlnet.ora and ENCRYPTION_WALLET_LOCATION is not. False otherwise
   */
  public boolean isAuthOnlyCase() {
    // sqlnet.ora is read anew on each call. The override flag is only logged and does not affect
    // the result.
    SqlNetFile sqlNetFile = SqlNetFile.getNewInstance(env, logger);
    final boolean hasWalletOverride = sqlNetFile.getDefinition(SqlnetParam.SQLNET_WALLET_OVERRIDE) != null;
    final boolean hasWalletLocation = sqlNetFile.getDefinition(SqlnetParam.WALLET_LOCATION) != null;
    final boolean hasEncryptedWalletLocation = sqlNetFile.getDefinition(SqlnetParam.ENCRYPTION_WALLET_LOCATION) !=
        null;
    logger.info(lang.entxt("LOG_THREE_VALUES", hasWalletOverride, hasWalletLocation, hasEncryptedWalletLocation));
    return hasWalletLocation && !hasEncryptedWalletLocation;
  }

  private void readObject(ObjectInputStream s) throws java.io.IOException, java.lang.ClassNotFoundException {
    s.defaultReadObject();
    // Deserialized copies get a logger that discards output, so methods that log still have a
    // logger to call.
    logger = Utilities.getNoLoggingLogger();
  }

  private void writeObject(ObjectOutputStream out) throws java.io.IOException {
    out.defaultWriteObject();
  }

  @Override
  public String toString() {
    // Includes getDerivedStatus(), so building this string may open the wallet directory and can
    // throw for an unhandled location type.
    return "KeyStoreDetails{" +
        "walletDir='" + walletDir + '\'' +
        ", wrlType=" + wrlType +
        ", walletType=" + walletType +
        ", walletStatus=" + walletStatus +
        ", walletOrder=" + walletOrder +
        ", keystoreMode=" + keystoreMode +
        ", ewalletFileExists=" + ewalletFileExists +
        ", cwalletFileExists=" + cwalletFileExists +
        ", version='" + version + '\'' +
        ", getDerivedStatus()=" + getDerivedStatus() +
        '}';
  }
}
