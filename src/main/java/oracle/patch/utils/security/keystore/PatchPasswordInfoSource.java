package oracle.patch.utils.security.keystore;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettings;
import oracle.upgrade.autoupgrade.utils.security.keystore.AbstractPasswordInfo;
import oracle.upgrade.autoupgrade.utils.security.keystore.BasicTdeInfo;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordRequired;
import oracle.upgrade.autoupgrade.utils.security.keystore.WalletTypeRequired;

/**
 * PatchPasswordInfoSource gathers the TDE information of a source database to be patched.
 *
 * <p>
 *
 * Patching keeps the database in its container and only moves it to the new Oracle home, so no
 * TDE password is required; a database using TDE must however open in the new home by itself,
 * which needs the auto-login keystore files.
 */
public class PatchPasswordInfoSource extends AbstractPasswordInfo<PatchConfig> {

  private final PatchConfig config;

  /**
   * The private constructor. The construction takes place in the method <code>analyzeSource()</code>.
   *
   * @param keyStore the keystore containing supplied passwords. Used to see if items are actually needed.
   * @param tdeInfo information from source
   * @param logger the logger
   */
  private PatchPasswordInfoSource(KeyStore keyStore, BasicTdeInfo tdeInfo, UpgLogger logger) {
    super(keyStore, tdeInfo, ExecutionEnv.SelectDB.SOURCE, logger);
    config = PatchSettings.getInstance().findConfigFromSID(tdeInfo.getSid());
  }

  /**
   * Provides the only way to construct a <code>PatchPasswordInfoSource</code>, namely with the
   * purpose of analyzing the password requirements for the source database.
   *
   * @param keyStore the keystore containing the supplied passwords
   * @param tdeInfo the information about TDE in the source
   * @param logger the logger
   * @return an instance of <code>PatchPasswordInfoSource</code> from analyzing the source database.
   */
  public static PatchPasswordInfoSource analyzeSource(KeyStore keyStore, BasicTdeInfo tdeInfo, UpgLogger logger) {
    return new PatchPasswordInfoSource(keyStore, tdeInfo, logger);
  }

  @Override
  protected PasswordRequired getPasswordRequired() {
    logger.info(lang.entxt("START"));
    if (!isKeystoreInitialized()) {
      return PasswordRequired.NO_TDE;
    }
    logger.info(lang.entxt("STOP"));
    return derivePasswordRequired(config);
  }

  /**
   * Patching applies the release updates of the same major version only; no target RU is refused here.
   */
  @Override
  protected boolean hasUnsupportedTargetRU() {
    return false;
  }

  @Override
  protected WalletTypeRequired getWalletTypeRequired(PasswordRequired passwordRequired) {
    logger.info(lang.entxt("START"));
    if (passwordRequired == PasswordRequired.NO_TDE) {
      return WalletTypeRequired.ANY;
    }
    return tdeInfo.hasTde() ? WalletTypeRequired.AUTO_LOGIN_FILES : WalletTypeRequired.ANY;
  }

  @Override
  protected PasswordRequired derivePasswordRequired_(PatchConfig config) {
    return PasswordRequired.NO;
  }
}
