package oracle.upgrade.autoupgrade.config;

import oracle.commons.config.parser.FileParser;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;

/**
 * Reads the state of the target CDB of an entry (the CDB a non-CDB or PDB is plugged into), as the
 * parameters target_cdb, target_home and the target admin directories of the entry name it.
 */
public final class TargetCDBValidator extends DBValidable {

  /**
   * @param targetCdb  SID of the target CDB
   * @param targetHome home the target CDB runs from
   * @param gear       settings of the run
   * @param prefix     prefix of the entry
   * @param logger     logger
   */
  public TargetCDBValidator(String targetCdb, String targetHome, UpgradeSettingsGear gear, String prefix, UpgLogger logger) {
    super(logger, buildEnv(targetCdb, targetHome, gear, prefix), null);
  }

  private static ExecutionEnv buildEnv(String targetCdb, String targetHome, UpgradeSettingsGear gear, String prefix) {
    FileParser parser = gear.getConfigFileParser();
    return new ExecutionEnv.ExecutionEnvBuilder(targetHome)
        .oracleSid(targetCdb)
        .oracleBase(gear.getOracleBaseOrElse(prefix, UpgradeConfigParameters.targetBase))
        .tnsAdmin(UpgradeConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.targetTnsAdminDir, prefix, "N/A"))
        .ldapAdmin(UpgradeConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.targetLdapAdminDir, prefix, "N/A"))
        .setEnvPath(gear.getSqlFileDir())
        .build();
  }
}
