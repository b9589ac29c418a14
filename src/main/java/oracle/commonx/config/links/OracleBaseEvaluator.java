package oracle.commonx.config.links;

import java.util.HashMap;
import java.util.Map;

import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commons.config.parser.FileParser;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.ConfigBuilder;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.errors.ConfigurationError;

/**
 * Creates the ORACLE_BASE map. Verifies the orabase conditions
 *
 * Reports an error if the ORACLE_BASE of the home in use can't be
 * evaluated.
 */
public class OracleBaseEvaluator<BUILDER extends ConfigBuilder<?>, GEAR extends CommonGear<?, ?, BUILDER, ?>> extends
    CLILink<GEAR> {
  private UpgLogger logger;
  private final Language lang = Language.getInstance();

  @Override
  public void process(GEAR gear) {

    logger = gear.getLogger();
    DeployMode deployMode = gear.getDeployMode();
    if (!gear.isFirstExecution()) {
      logger.info(lang.entxt("SKIP", getClass().getName()));
      nextLink(gear);
      return;
    }
    FileParser configFileParser = gear.getConfigFileParser();
    // ORACLE_BASE configuration. We will add the Oracle_Base configuration per
    // prefix
    // We store at the gear a map with the prefix -> {SOURCE_BASE,
    // TARGET_BASE}
    Map<String, String[]> oracleBaseMap = new HashMap<>();
    gear.setOracleBaseMap(oracleBaseMap);
    Map<String, BUILDER> builderMap = gear.getBuilderMap();
    String orabaseSource, orabaseTarget;
    for (String prefix : builderMap.keySet()) {
      logger.debug("deriving ORACLE_BASE values for prefix [" + prefix + "]");

      orabaseSource = CommonConfigUtils.getOracleBaseValue(configFileParser, prefix,
          CommonConfigParameters.sourceHome, CommonConfigParameters.sourceBase, this.logger);

      orabaseTarget = gear.getTargetOracleBaseValue(prefix, orabaseSource);

      oracleBaseMap.put(prefix, new String[] { orabaseSource, orabaseTarget });

      reportErrors(deployMode, orabaseSource, orabaseTarget, prefix, gear, configFileParser);
    }
    nextLink(gear);
  }

  /**
   * Report if we can't evaluate the orabase
   *
   * @param deployMode
   * @param orabaseSource
   * @param orabaseTarget
   * @param prefix
   * @param gear
   * @param configFileParser
   */
  private void reportErrors(DeployMode deployMode, String orabaseSource, String orabaseTarget, String prefix, GEAR gear,
      FileParser configFileParser) {
    if (deployMode == null) {
      return;
    }

    boolean isRelocatePrefix = gear.isRelocatePrefix(prefix);
    boolean isRelocateDeployPrefix = isRelocatePrefix && deployMode.isDeploy();
    // Evaluate if tgt orabase is needed,
    if (deployMode.isUpgradeOrPostFixups() || isRelocateDeployPrefix) {
      evaluateOracleBase(orabaseTarget,
          CommonConfigUtils.getValueOrDefault(configFileParser, CommonConfigParameters.targetHome, prefix, "N/A"),
          prefix, gear, false);
    } else {
      // if the configuration is wrong we report it.
      evaluateOracleBase(orabaseSource,
          CommonConfigUtils.getValueOrDefault(configFileParser, CommonConfigParameters.sourceHome, prefix, "N/A"),
          prefix, gear, isRelocatePrefix);
    }
  }

  /**
   * verifies we can get the oracle base from the orabase.exe, or that it is
   * configured in the config file. If can't get the orabase, report error.
   *
   * @param oracleBase
   * @param oracleHome
   * @param prefix
   * @param gear
   */
  private void evaluateOracleBase(String oracleBase, String oracleHome, String prefix, GEAR gear,
      boolean isRelocatePrefix) {

    if (oracleBase.equals("N/A")) {
      String oraBaseUtil = String.join(Constants.FILE_SEP, oracleHome, "bin",
          "orabase" + (Constants.IS_WINDOWS ? ".exe" : ""));
      String globalUserLog = String.join(Constants.FILE_SEP, gear.getLogsBase(), "autoupgrade_user.log");
      // Check if orabase exe can be used.
      if (oracleHome.equals("N/A")) {
        // check if not possible to compute the base
        logger.error(lang.entxt("UCM_21_A", prefix));
        throw new ConfigurationError(lang.txt("UCM_21_A", prefix));
      }

      if (!Utilities.validateDirectory(oracleHome, "oracle_home", logger)) {
        logger.error(lang.entxt("UCM_27", "oracle_home", prefix));
        throw new ConfigurationError(lang.txt("UCM_27", "oracle_home", prefix));
      }

      boolean isRelocateAnalyze = isRelocatePrefix && !gear.getDeployMode().isDeploy();
      if (isRelocateAnalyze) {
        logger.error(lang.entxt("UCM_21", oraBaseUtil, prefix, globalUserLog));
        throw new ConfigurationError(lang.txt("UCM_21", oraBaseUtil, prefix, globalUserLog));
      }

      logger.error(lang.entxt("UCM_20", oraBaseUtil, prefix, globalUserLog));

      throw new ConfigurationError(lang.txt("UCM_20", oraBaseUtil, prefix, globalUserLog));

    }
  }
}
