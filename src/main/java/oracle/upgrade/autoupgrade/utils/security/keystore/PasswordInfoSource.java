package oracle.upgrade.autoupgrade.utils.security.keystore;

import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 *  PasswordInfoSource automatically gathers information relating to a source container.
 *
 * <p>
 *
 * AutoUpgrade collects information about a source container so that it
 * can determine if a password is required, if an open wallet is required,
 * if missing passwords should be accepted etc.
 */

public class PasswordInfoSource extends AbstractPasswordInfo<UpgradeConfig> {

  private final UpgradeConfig uc;
  private final boolean isRelocateSourceFromTarget;

  /**
   * The private constructor. The construction takes place in the method <code>analyzeSource()</code>.
   *
   * @param keyStore the keystore containing supplied passwords. Used to see if items are actually needed.
   * @param tdeInfo information from source
   * @param logger the AutoUpgrade logger
   */
  private PasswordInfoSource(KeyStore keyStore, BasicTdeInfo tdeInfo, UpgLogger logger) {
    super(keyStore, tdeInfo, ExecutionEnv.SelectDB.SOURCE, logger);
    uc = UpgradeSettings.getInstance().findConfigFromSID(tdeInfo.getSid());
    final UpgradeSettings settings = UpgradeSettings.getInstance();
    final DeployMode depMode = settings.getDepMode();
    final boolean notAnalyzeOrFixups = depMode != DeployMode.ANALYZE && depMode != DeployMode.FIXUPS;
    final boolean runningOnTarget = notAnalyzeOrFixups || settings.isLoadPassword();
    isRelocateSourceFromTarget = uc.getWorkOption() == WorkOption.unplugRelocate && runningOnTarget;
  }

  /**
   * Provides the only way to construct a <code>PasswordInfoSource</code>, namely with the
   * purpose of analyzing the password requirements for the source container.
   *
   * @param keyStore the keystore containing the supplied passwords
   * @param tdeInfo the information about TDE in the source
   * @param logger the AutoUpgrade logger
   * @return an instance of <code>PasswordInfoSource</code> from analyzing the source container.
   */
  public static PasswordInfoSource analyzeSource(KeyStore keyStore, BasicTdeInfo tdeInfo, UpgLogger logger) {
    return new PasswordInfoSource(keyStore, tdeInfo, logger);
  }

  @Override
  protected PasswordRequired getPasswordRequired() {
    logger.info(lang.entxt("START"));
    if (!isKeystoreInitialized()) {
      return PasswordRequired.NO_TDE;
    }
    logger.info(lang.entxt("STOP"));
    return derivePasswordRequired(uc);
  }

  @Override
  protected SepsValidation getSepsValidation() {
    logger.info(lang.entxt("START"));
    if (isRelocateSourceFromTarget) {
      return SepsValidation.INACTIVE;
    }
    final SepsValidation baseValidation = super.getSepsValidation();
    final SepsValidation sepsValidation;
    if (baseValidation != SepsValidation.INACTIVE && baseValidation != SepsValidation.FAILURE && isIsolated) {
      sepsValidation = SepsValidation.ISOLATED;
    } else {
      sepsValidation = baseValidation;
    }
    logger.info(lang.entxt("LOG_THREE_VALUES", sepsValidation, baseValidation, isIsolated));
    logger.info(lang.entxt("STOP"));
    return sepsValidation;
  }

  /**
   * Determines if a ru patch is unsupported in target version and work type.
   *
   * @return <tt>true</tt> if a ru patch is not supported
   */
  @Override
  protected boolean hasUnsupportedTargetRU() {
    logger.info(lang.entxt("START"));
    if (uc.getWorkOption() == WorkOption.noncdb2pdb) {
      final String targetVersion = uc.getTargetVersion();
      final Version minVersion;
      switch (Utilities.getMajorVersion(targetVersion)) {
        case 18: minVersion = Version.V18_14; break;
        case 19: minVersion = Version.V19_11; break;
        default: return false;
      }
      return UpgradeUtilities.cmpVersions(targetVersion, minVersion, 1) < 0;
    } else {
      return false;
    }
  }

  @Override
  protected WalletTypeRequired getWalletTypeRequired(PasswordRequired passwordRequired) {
    logger.info(lang.entxt("START"));
    if (passwordRequired == PasswordRequired.NO_TDE) {
      return WalletTypeRequired.ANY;
    }
    final WorkOption workOption = uc.getWorkOption();
    switch (workOption) {
      case normal:
      case proactiveFixups:
      case noncdb2pdb:
        return tdeInfo.hasTde() ? WalletTypeRequired.AUTO_LOGIN_FILES : WalletTypeRequired.ANY;
      case noncdb20:
      case sameverpdb:
      case pdbUpgrade:
        return WalletTypeRequired.ANY;
      case unplugPlug:
        return TDEUtils.sourceVersionAtConversionIsMin122(uc) ? WalletTypeRequired.ANY : WalletTypeRequired.PASSWORD;
      case unplugRelocate:
        final boolean sourceOnLocalSystem = uc.getClonedDBs().stream().allMatch(ClonedDB::isSameSystem);
        return sourceOnLocalSystem && !TDEUtils.sourceVersionAtConversionIsMin122(uc) ? WalletTypeRequired.ANY : WalletTypeRequired.OPEN;
      default:
        throw new IllegalArgumentException(workOption.name());
    }
  }

  @Override
  protected PasswordRequired derivePasswordRequired_(UpgradeConfig config) {
    final WorkOption workOption = uc.getWorkOption();
    switch (workOption) {
      case normal:
      case proactiveFixups:
      case pdbUpgrade:
        return PasswordRequired.NO;
      case noncdb2pdb:
      case noncdb20:
      case sameverpdb:
      case unplugPlug:
        return PasswordRequired.YES;
      case unplugRelocate:
        if (selectDB == ExecutionEnv.SelectDB.TARGET_CDB) {
          return PasswordRequired.YES;
        } else { // SOURCE
          final boolean sourceOnLocalSystem = uc.getClonedDBs().stream().allMatch(ClonedDB::isSameSystem);
          if (sourceOnLocalSystem && !TDEUtils.sourceVersionAtConversionIsMin122(uc)) {
            return PasswordRequired.YES;
          } else {
            return PasswordRequired.NO;
          }
        }
      default:
        throw new IllegalArgumentException(workOption.name());
    }
  }
}
