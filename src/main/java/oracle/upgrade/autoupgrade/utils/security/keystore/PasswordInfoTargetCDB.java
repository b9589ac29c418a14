package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.util.List;
import java.util.stream.Collectors;

import oracle.commons.context.Version;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 *  PasswordInfoTargetCDB collects information automatically about a target CDB.
 *
 * <p>
 *
 * AutoUpgrade collects information about a target CDB so that it can
 * determine if a password is required and if an open wallet is required, etc.
 * For the target CDB, PasswordInfoTargetCDB is constructed collecting data from a list
 * of source password information objects.
 */

public class PasswordInfoTargetCDB extends AbstractPasswordInfo<UpgradeConfig> {

  private final List<PasswordRequired> unitedSourcePwRequiredList;
  private final String targetVersion;

  private PasswordInfoTargetCDB(KeyStore keyStore, BasicTdeInfo tdeInfo,
                                List<TDEPasswordInfo> sourcePwInfoList, UpgLogger logger) {
    super(keyStore, tdeInfo, ExecutionEnv.SelectDB.TARGET_CDB, logger);
    unitedSourcePwRequiredList = sourcePwInfoList.stream().
        filter(pwInfo -> pwInfo.getContainer() == BasicTdeInfoCombiner.UNITED_CONTAINER).
        map(TDEPasswordInfo::getPasswordRequired).
        collect(Collectors.toList());
    targetVersion = UpgradeSettings.getInstance().getConfigEntries().stream().
        filter(uc -> uc.getTargetCdb().equals(tdeInfo.getSid())).
        map(UpgradeConfig::getTargetVersion).
        findAny().
        orElseThrow(IllegalStateException::new);
  }

  /**
   * Provides the only way to construct a <code>PasswordInfoTargetCDB</code>, namely with the
   * purpose of analyzing the password requirements for the target CDB container.
   *
   * @param keyStore the keystore containing the supplied passwords
   * @param tdeInfo the information about TDE in the TargetCDB
   * @param sourcePwInfoList list of source info (password requirements) to combine to create a united view
   * @param logger the AutoUpgrade logger
   * @return a PasswordInfoTargetCDB instance combining the info from the source list
   */
  public static PasswordInfoTargetCDB analyzeTargetCDB(KeyStore keyStore, BasicTdeInfo tdeInfo,
      List<TDEPasswordInfo> sourcePwInfoList, UpgLogger logger) {
    return new PasswordInfoTargetCDB(keyStore, tdeInfo, sourcePwInfoList, logger);
  }

  @Override
  public PasswordRequired getPasswordRequired() {
    if (unitedSourcePwRequiredList.isEmpty()) {
      return PasswordRequired.NO_TDE;
    }
    if (unitedSourcePwRequiredList.stream().anyMatch(pwRequired -> pwRequired == PasswordRequired.FAILURE)) {
      return PasswordRequired.FAILURE;
    }
    if (unitedSourcePwRequiredList.stream().allMatch(pwRequired -> pwRequired == PasswordRequired.NO_TDE)) {
      return PasswordRequired.NO_TDE;
    }
    return PasswordRequired.YES;
  }

  @Override
  public boolean hasUnsupportedTargetRU() {
    logger.info(lang.entxt("START"));
    return false;
  }

  @Override
  protected PasswordRequired derivePasswordRequired_(UpgradeConfig config) {
    return getPasswordRequired();
  }

  @Override
  public WalletTypeRequired getWalletTypeRequired(PasswordRequired passwordRequired) {
    if (passwordRequired == PasswordRequired.NO_TDE) {
      return WalletTypeRequired.ANY;
    }
    final boolean targetCdbClosesKeyStoreOnPdbClose = UpgradeUtilities.cmpVersions(targetVersion, Version.V19_11, 1) < 0;
    return targetCdbClosesKeyStoreOnPdbClose ? WalletTypeRequired.AUTO_LOGIN_MEMORY : WalletTypeRequired.ANY;
  }
}
