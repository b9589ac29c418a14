package oracle.upgrade.autoupgrade.config;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.commons.config.parser.FileParser;
import oracle.commons.helpers.Utilities;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.TuneSetting;

public class UpgradeConfigUtils extends CommonConfigUtils {

  private UpgradeConfigUtils(){}

  /**
   * Checks each pfile against its reference.
   * @param map pfile and spfile
   * @param logger logger
   * @return true if any of the pfiles is invalid
   */
  public static boolean pfilesAreInvalid(Map<String, String> map, UpgLogger logger){
    for (Map.Entry<String, String> e: map.entrySet()){
      String pfile = e.getKey();
      String reference = e.getValue();
      if (!UpgradeUtilities.checkFile(pfile, reference, logger)){
        return true;
      }
    }
    return false;
  }

  /**
   * Derives proper deploymentOption for a case
   * @param isCDB indicates whether source DB is container
   * @param targetCdbIsDefined indicates whether target CDB is defined for
   * a non-container or a PDB
   * @param sourceVersion source Oracle DB version
   * @param targetVersion target Oracle DB version
   * @param clonedDbs a list of clonedDB objects
   * @param tuneSetting tune settings
   * @return the correct worK option for a particular case
   */
  public static WorkOption deriveDeployOption(boolean isCDB,
                                              boolean targetCdbIsDefined,
                                              String sourceVersion,
                                              String targetVersion,
                                              List<ClonedDB> clonedDbs,
                                              Map<TuneSetting, String> tuneSetting,
                                              String sourceHome,
                                              String targetHome,
                                              DeployMode deployMode) {
    if (clonedDbs.size() > 0){
      return WorkOption.unplugRelocate;
    }else if (isCDB && targetCdbIsDefined){
      return WorkOption.unplugPlug;
    } else if (Utilities.getMajorVersion(targetVersion) >= 20
        && !isCDB) {
      // non-CDB source with a target of release 20 or later
      return WorkOption.noncdb20;
    } else if (!isCDB && targetCdbIsDefined) {
      // source and target at the same version
      if (UpgradeUtilities.cmpVersions(sourceVersion, targetVersion, 1) == 0) {
        return WorkOption.sameverpdb;
      } else {
        return WorkOption.noncdb2pdb;
      }
    } else if (isCDB &&
        tuneSetting.containsKey(TuneSetting.PROACTIVE_FIXUPS)) {
      // check for proactive fixups
      // if this parameter is set to true just do fixups
      String value = tuneSetting.get(TuneSetting.PROACTIVE_FIXUPS);
      if (value.equalsIgnoreCase("true")) {
        return WorkOption.proactiveFixups;
      }
    }

    boolean sourceAndTargetVersionEqual = (UpgradeUtilities.cmpVersions(
        sourceVersion,
        targetVersion) == 0);

    boolean sourceAndTargetHomeEqualOrUndefined = (sourceHome.equalsIgnoreCase(targetHome) ||
        sourceHome.equalsIgnoreCase("N/A"));
    boolean isUpgradeMode = (deployMode == DeployMode.UPGRADE);
    if (isCDB && sourceAndTargetVersionEqual && sourceAndTargetHomeEqualOrUndefined && isUpgradeMode) {
      return WorkOption.pdbUpgrade;
    }

    return WorkOption.normal;

  }

  /**
   * determines if the target CDB is up and running
   * @param gear gear
   * @param prefix a prefix used to translate to JOB_ID
   * @return true/false
   */
  public static boolean isTargetCDBUp(UpgradeSettingsGear gear, String prefix) {
    FileParser parser = gear.getConfigFileParser();
    String oracleSid = UpgradeConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.targetCdb,
        prefix, "N/A");
    String oracleHome = UpgradeConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.targetHome,
        prefix, "N/A");
    String oracleBase = UpgradeConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.targetBase,
        prefix, "N/A");
    String tnsAdmin = UpgradeConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.targetTnsAdminDir,
        prefix, "N/A");
    String ldapAdmin = UpgradeConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.targetLdapAdminDir,
        prefix, "N/A");
    UpgradeSourceDBValidator dbValidatorTargetCDB = new UpgradeSourceDBValidator(oracleHome,
        oracleSid, oracleBase, tnsAdmin,
        ldapAdmin, gear,
        true, null);
    return dbValidatorTargetCDB.getDBUp();
  }

  /**
   * returns an instance of ExecuteSql object
   * @param logDirectory log directory
   * @param gear gear
   * @param prefix job id
   * @param logger logger
   * @return ExecuteSql object, empty if the target home is not defined
   */
  public static Optional<ExecuteSql> targetCDBClient(UpgradeSettingsGear gear, String prefix,
                                                     UpgLogger logger,
                                                     String logDirectory){
    FileParser parser = gear.getConfigFileParser();
    String oracleSid = UpgradeConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.targetCdb,
        prefix, "N/A");
    String oracleHome = UpgradeConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.targetHome,
        prefix, "N/A");
    String tnsAdmin = UpgradeConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.targetTnsAdminDir,
        prefix, "N/A");

    String ldapAdmin = UpgradeConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.targetLdapAdminDir,
        prefix, "N/A");


    if (oracleHome.equals("N/A")){
      return Optional.empty();
    }

    // create an execution environment
    return Optional.of(ExecuteSql.execNoConfig(new ExecutionEnv.ExecutionEnvBuilder(oracleHome)
        .oracleSid(oracleSid)
        .oracleBase(gear.getOracleBaseOrElse(prefix, UpgradeConfigParameters.targetBase))
        .tnsAdmin(tnsAdmin)
        .ldapAdmin(ldapAdmin)
        .setEnvPath(logDirectory)
        .build(), logger, UpgradeUtilities.getBasicConfigFunc(Collections.emptyList())));
  }

  /**
   * returns an instance of ExecuteSql object
   * @param logDirectory log directory
   * @param gear gear
   * @param prefix job id
   * @param logger logger
   * @return ExecuteSql object, empty if the source home is not defined
   */
  public static Optional<ExecuteSql> sourceDBClient(UpgradeSettingsGear gear, String prefix, UpgLogger logger,
                                                    String logDirectory){
    FileParser parser = gear.getConfigFileParser();
    String oracleSid = UpgradeConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.sid, prefix, "N/A");
    String oracleHome = UpgradeConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.sourceHome,
        prefix, "N/A");
    String tnsAdmin = UpgradeConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.sourceTnsAdminDir,
        prefix, "N/A");
    String ldapAdmin = UpgradeConfigUtils.getValueOrDefault(parser, UpgradeConfigParameters.sourceLdapAdminDir,
        prefix, "N/A");

    if (oracleHome.equals("N/A")){
      return Optional.empty();
    }

    // create an execution environment
    return Optional.of(ExecuteSql.execNoConfig(new ExecutionEnv.ExecutionEnvBuilder(oracleHome)
        .oracleSid(oracleSid)
        .oracleBase(gear.getOracleBaseOrElse(prefix, UpgradeConfigParameters.sourceBase))
        .tnsAdmin(tnsAdmin)
        .ldapAdmin(ldapAdmin)
        .setEnvPath(logDirectory)
        .build(), logger, UpgradeUtilities.getBasicConfigFunc(Collections.emptyList())));
  }

  public static String getValueOrDefault(FileParser parser,
                                         ConfigParameter param,
                                         String prefix,
                                         String defaultValue) {

    return CommonConfigUtils.getValueOrDefault(parser, param, prefix, defaultValue);
  }


  /**
   * Reads the value of a parameter for the given prefix.
   * @param prefix prefix used for input file i.e. standard (TARGET)
   * @param parser FileParser to parse input file
   * @return the value, if any
   */
  public static Optional<String> getValue(FileParser parser,
                                          ConfigParameter param,
                                          String prefix) {
    return CommonConfigUtils.getValue(parser, param, prefix);
  }

}
