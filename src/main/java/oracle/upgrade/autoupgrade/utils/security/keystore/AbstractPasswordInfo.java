package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.helpers.AnyFile;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.utils.wallet.KeyStoreDetails;
import oracle.security.pki.OracleWallet;
import oracle.security.pki.OracleSecretStoreException;

/**
 * Works out what a database (or container) needs about TDE for the job of a utility: whether
 * its keystore password is needed, which keystore kind it must have and whether the TDE
 * password kept for it in the external store (SEPS) matches the one given in the keystore.
 * The utilities subclass it for the source database and the target CDB; {@link #compute()}
 * gives the result.
 *
 * @param <CONFIG> configuration type of the utility
 */
public abstract class AbstractPasswordInfo<CONFIG extends CommonConfig> {

  /** Alias under which a database keeps its TDE password in its external store. */
  static final String SEPS_TDE_ALIAS = "ORACLE.SECURITY.DB.ENCRYPTION.PASSWORD";
  /** Sub directory of the external keystore directory holding the external store. */
  static final String SEPS_DIR = "tde_seps";

  protected final KeyStore keyStore;
  protected final BasicTdeInfo tdeInfo;
  protected final ExecutionEnv.SelectDB selectDB;
  protected final UpgLogger logger;
  protected final Language lang = Language.getInstance();
  protected final boolean isIsolated;

  protected AbstractPasswordInfo(KeyStore keyStore, BasicTdeInfo tdeInfo, ExecutionEnv.SelectDB selectDB,
                                 UpgLogger logger) {
    this.keyStore = keyStore;
    this.tdeInfo = tdeInfo;
    this.selectDB = selectDB;
    this.logger = logger;
    this.isIsolated = tdeInfo.isIsolatedPdb();
  }

  /**
   * @return whether the keystore password of the database is needed
   */
  protected abstract PasswordRequired getPasswordRequired();

  /**
   * @return true if the target release update can't run the job with an external store
   */
  protected abstract boolean hasUnsupportedTargetRU();

  /**
   * @param passwordRequired whether the password is needed
   * @return the keystore kind the database must have
   */
  protected abstract WalletTypeRequired getWalletTypeRequired(PasswordRequired passwordRequired);

  /**
   * @param config the configuration of the job
   * @return whether the keystore password is needed for that job
   */
  protected abstract PasswordRequired derivePasswordRequired_(CONFIG config);

  /**
   * @param config the configuration of the job, may be null
   * @return whether the keystore password is needed, FAILURE when it can't be worked out
   */
  protected PasswordRequired derivePasswordRequired(CONFIG config) {
    try {
      final PasswordRequired passwordRequired = derivePasswordRequired_(config);
      logger.info(lang.entxt("LOG_TWO_VALUES", tdeInfo.getSid(), passwordRequired));
      return passwordRequired;
    } catch (RuntimeException e) {
      logger.warn(lang.txt("PI_ERROR", tdeInfo.getSid()), e);
      return PasswordRequired.FAILURE;
    }
  }

  /**
   * @return true unless the database is known never to have had TDE keys
   */
  protected boolean isKeystoreInitialized() {
    return tdeInfo.getTdeInitialized() != TdeInitialized.NO;
  }

  /**
   * Checks the TDE password kept in the external store of the database against the one given
   * in the keystore.
   *
   * @return the result of the check
   */
  protected SepsValidation getSepsValidation() {
    if (tdeInfo.isFailedInstance()) {
      return SepsValidation.FAILURE;
    }
    if (!tdeInfo.getExtKeystoreDir().isPresent() || !isKeystoreInitialized()) {
      return SepsValidation.INACTIVE;
    }
    if (hasUnsupportedTargetRU()) {
      return SepsValidation.UNSUPPORTED_RU;
    }
    final boolean ewalletExists = tdeInfo.getKeyStoreDetails().map(KeyStoreDetails::isEwalletFileExists).orElse(true);
    if (!ewalletExists) {
      return SepsValidation.EWALLET_FILE_DOES_NOT_EXIST;
    }
    final String tdeAlias = KeyStoreAliasHelper.getAlias(PasswordGroup.TDE, tdeInfo.getSid(),
        TDEUtils.getPdbNameFromContainerOrNull(tdeInfo.getContainer()));
    try {
      if (!keyStore.hasAlias(tdeAlias)) {
        return SepsValidation.NO_TDE_PASSWORD;
      }
      final AnyFile extDir = tdeInfo.getExtKeystoreDir().get();
      final Path sepsDir = extDir.getPath().resolve(SEPS_DIR);
      if (!Files.isReadable(sepsDir.resolve(OracleWallet.AUTO_LOGIN_WALLET))) {
        return SepsValidation.NO_VERIFICATION_POSSIBLE;
      }
      final OracleWallet sepsWallet = new OracleWallet();
      sepsWallet.open(sepsDir.toString(), null);
      if (!sepsWallet.getSecretStore().containsAlias(SEPS_TDE_ALIAS)) {
        return SepsValidation.INVALID;
      }
      final char[] sepsPassword = sepsWallet.getSecretStore().getSecret(SEPS_TDE_ALIAS);
      final AtomicReference<SepsValidation> validation = new AtomicReference<>(SepsValidation.INVALID);
      try {
        keyStore.usePassword(pw -> {
          if (pw != null && Arrays.equals(pw, sepsPassword)) {
            validation.set(SepsValidation.VERIFIED);
          }
        }, tdeAlias);
      } finally {
        CommonTDEUtils.clearCharArray(sepsPassword);
      }
      return validation.get();
    } catch (IOException e) {
      logger.info(lang.entxt("LOG_TWO_VALUES", tdeInfo.getSid(), e.getMessage()));
      return SepsValidation.NO_VERIFICATION_POSSIBLE;
    } catch (CommonException | OracleSecretStoreException e) {
      logger.warn(lang.txt("PI_ERROR", tdeInfo.getSid()), e);
      return SepsValidation.FAILURE;
    }
  }

  /**
   * @return what the database needs about TDE
   */
  public TDEPasswordInfo compute() {
    logger.info(lang.entxt("START"));
    if (tdeInfo.isFailedInstance()) {
      return TDEPasswordInfo.infoFailure(keyStore, tdeInfo, logger);
    }
    try {
      final PasswordRequired passwordRequired = getPasswordRequired();
      final SepsValidation sepsValidation = getSepsValidation();
      final WalletTypeRequired walletTypeRequired = getWalletTypeRequired(passwordRequired);
      logger.info(lang.entxt("LOG_THREE_VALUES", passwordRequired, sepsValidation, walletTypeRequired));
      return new TDEPasswordInfo(keyStore, tdeInfo, tdeInfo.getKeyStoreDetails().orElse(null),
          passwordRequired, sepsValidation, walletTypeRequired, logger);
    } catch (RuntimeException e) {
      logger.warn(lang.txt("PI_ERROR", tdeInfo.getSid()), e);
      return TDEPasswordInfo.infoFailure(keyStore, tdeInfo, logger);
    } finally {
      logger.info(lang.entxt("STOP"));
    }
  }
}
