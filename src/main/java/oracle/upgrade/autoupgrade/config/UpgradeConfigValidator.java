package oracle.upgrade.autoupgrade.config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.config.CommonConfigParameters;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.netca.NetCA;
import oracle.commons.utils.errors.COM103;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.config.OHDetails;
import oracle.commonx.config.links.GlobalParametersValidator;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.UserAction;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.HcheckOption;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.autoupgrade.utils.pojos.RacRollingOptions;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.commons.helpers.AppUtils;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.CatctlValidArgs;
import oracle.upgrade.commons.pojos.TuneSetting;

public final class UpgradeConfigValidator {
  private static final Language lang = Language.getInstance();
  private final Pattern yesNo = Pattern.compile("^(yes|no)$", Pattern.CASE_INSENSITIVE);
  private final Pattern versionPattern = Pattern.compile("^(\\d+)(\\.\\d+){0,4}$");
  private final Pattern envPattern = ExecutionEnv.getParameterPattern();
  private final Pattern pdbNamePattern = Pattern.compile("^[A-Za-z][A-Za-z0-9_]{0,127}$");
  private final UpgLogger logger;

  public UpgradeConfigValidator(final UpgLogger logger) {
    this.logger = logger;
  }

  public boolean isWindows() {
    return Constants.IS_WINDOWS;
  }

  /**
   * Derives the target db version from the value of target_version parameter, and its oracle home details.
   *
   * @param rawTargetVersion the unparsed target Version string
   * @param targetHomeDetails the target OH details
   * @param oracleSid the oracle SID
   * @return the oracle version
   */
  public String findTargetVersion(final String rawTargetVersion, final OHDetails targetHomeDetails, final String oracleSid) {
    String derivedVersion = targetHomeDetails.getOraVersion();
    if (derivedVersion.equals("N/A")) {
      derivedVersion = rawTargetVersion.trim();
      // Map a V26 version string onto V23_26, keeping at most five components
      if (derivedVersion.startsWith(Version.V26.val())) {
        derivedVersion = derivedVersion.replace(Version.V26.val(), Version.V23_26.val());
        final String[] parts = derivedVersion.split("\\.");
        if (parts.length > 5) {
          derivedVersion = String.join(".", Arrays.copyOf(parts, 5));
        }
      }
    }
    if (derivedVersion.equals("N/A")) {
      return null;
    }
    return derivedVersion;
  }

  /**
   * Validate the validity of the SID and OH values.
   *
   * @param oracleHome the modified home
   * @param sid the oracle sid name
   * @param isUpgrade true is upgrading, source_home for false means target_home for true
   * @return true if both are valid, false otherwise.
   */
  public boolean validateOHSid(final String oracleHome, final String sid, final boolean isUpgrade) {
    if (sid.equals("N/A")) {
      StdUtil.errPrintln(lang.txt("INVALID_VALUE", "SID", sid));
      logger.error(lang.entxt("INVALID_VALUE", "SID", sid), lang.txt("INVALID_VALUE", "SID", sid));
      return false;
    }
    if (oracleHome.equals("N/A")) {
      final String errHome;
      if (isUpgrade) {
        errHome = "target_home";
      } else {
        errHome = "source_home";
      }
      StdUtil.errPrintln(lang.txt("INVALID_VALUE", errHome, oracleHome));
      logger.error(lang.entxt("INVALID_VALUE", errHome, oracleHome), lang.txt("INVALID_VALUE", errHome, oracleHome));
      return false;
    }
    return true;
  }

  /**
   * Verify if a parameter value is in the "YES"/"NO" style.
   *
   * @param attrName Name of the parameter.
   * @param rawValue Raw value of the parameter.
   * @return Checked parameter.
   */
  public String validateYesNoValue(final String attrName, final String rawValue) {
    final Matcher yesNoMatcher = yesNo.matcher(rawValue);
    if (yesNoMatcher.find()) {
      return rawValue.toLowerCase();
    } else {
      throw new ConfigurationError(lang.txt("UCV_INV_VAL", attrName, rawValue));
    }
  }

  /**
   * Parse the choice for manageNetworkFiles.
   *
   * @param option the raw value
   * @return the option, null in case of mistake
   */
  public NetworkFileOption validateNetworkFileOption(final String option) {
    try {
      return NetworkFileOption.valueOf(option.toUpperCase());
    } catch (IllegalArgumentException e) {
      logger.error(lang.entxt("INVALID_VALUE", UpgradeConfigParameters.manageNetworkFiles.getName(), option),
                   lang.txt("INVALID_VALUE", UpgradeConfigParameters.manageNetworkFiles.getName(), option));
      return null;
    }
  }

  /**
   * Parse the choice for racRolling.
   *
   * @param option the raw value
   * @return the option, null in case of mistake
   */
  public RacRollingOptions validateRacRollingOption(final String option) {
    try {
      return RacRollingOptions.valueOf(option.trim().toUpperCase());
    } catch (IllegalArgumentException e) {
      logger.error(lang.entxt("INVALID_VALUE", CommonConfigParameters.racRolling.getName(), option),
                   lang.txt("INVALID_VALUE", CommonConfigParameters.racRolling.getName(), option));
      return null;
    }
  }

  /**
   * Parse the choice for hcheck.
   *
   * @param option the raw value
   * @return the option, null in case of mistake
   */
  public HcheckOption validateHcheckOption(final String option) {
    try {
      return HcheckOption.valueOf(option.toUpperCase());
    } catch (IllegalArgumentException e) {
      if (!option.equals("N/A")) {
        logger.error(lang.entxt("INVALID_VALUE", UpgradeConfigParameters.runDictionaryHealth.getName(), option),
                     lang.txt("INVALID_VALUE", UpgradeConfigParameters.runDictionaryHealth.getName(), option));
      }
      return null;
    }
  }

  /**
   * Validate catctl options specified by parameter "catctlOptions"
   *
   * @param catctlOptions the raw option string
   * @param catctlOptionsMap map receiving the validated options
   * @param logger the logger
   * @param targetVersion the target version
   * @return true if all options are valid
   */
  public boolean validateCatctlOptions(String catctlOptions, Map<CatctlValidArgs, String> catctlOptionsMap, UpgLogger logger, String targetVersion) {
    if (catctlOptions.equals("N/A")) {
      return true;
    }

    Pattern validNumber = Pattern.compile("\\d+");

    String catctlOpts = catctlOptions.replace(" ", "");
    String[] optAry = catctlOpts.split("(?=-)");

    for (String option : optAry) {

      option = option.replace("-", "");
      String optKey = option.substring(0, 1);

      if (!CatctlValidArgs.isArgValid(optKey, logger)) {
        String msgeng = lang.entxt("CATCTL_OPTION", optKey, "", lang.entxt("INVALID"));
        String msgloc = lang.txt("CATCTL_OPTION", optKey, "", lang.txt("INVALID"));
        logger.error(msgeng, msgloc);
        return false;
      }

      String optValue = null;
      if (option.length() > 1) {
        optValue = option.substring(1).trim();
        Matcher validNo = validNumber.matcher(optValue);

        if (!validNo.matches()) {
          String msgeng = lang.entxt("CATCTL_OPTION", optKey, optValue, lang.entxt("INVALID"));
          String msgloc = lang.txt("CATCTL_OPTION", optKey, optValue, lang.txt("INVALID"));
          logger.error(msgeng, msgloc);
          return false;
        }
      }

      String msgeng = lang.entxt("CATCTL_OPTION", optKey, optValue, lang.entxt("VALID"));
      logger.info(msgeng);
      catctlOptionsMap.put(CatctlValidArgs.valueOf(optKey), optValue);
    }

    return true;
  }

  /**
   * Validation of version pattern.
   *
   * @param targetVersion the value of targetVersion parameter
   * @param oracleSid the oracle SID
   * @return true if pattern is OK,
   */
  public boolean validateTargetVersion(final String targetVersion, final String oracleSid) {
    final Matcher matcher = versionPattern.matcher(targetVersion);
    if (!matcher.find()) {
      logger.errorBoth("UCV_TARGET_VERSION_PARSE", oracleSid, targetVersion);
      return false;
    }
    return true;
  }

  /**
   * Validation of version lower than 18.
   * 11/12 -> not a valid value
   * 18+ -> valid, go deeper
   * 0 -> not a valid value
   *
   * @param targetVersion the value of targetVersion parameter
   * @return true if pattern is OK.
   */
  public boolean validateTargetVersionLowerThan18(final String targetVersion) {
    boolean valid = true;

    final Matcher matcher = versionPattern.matcher(targetVersion);
    if (!matcher.find()) valid = false;
    else if (matcher.group(2) == null && Integer.parseInt(matcher.group(1)) < 18) valid = false;

    if (!valid) {
      logger.errorBoth("INVALID_VALUE", "target_version", targetVersion);
    }
    return valid;
  }

  /**
   * Uncover the effective raise_compatible value.
   *
   * @param attrName the name of the parameter
   * @param raiseCompatible the raw option
   * @param targetVersion the target version
   * @return an Optional with a raise_compatible value, empty if no value was set.
   */
  public Optional<String> validateRaiseCompatibleVersion(final String attrName, final String raiseCompatible, final String targetVersion) {
    try {
      if (validateYesNoValue(attrName, raiseCompatible).equalsIgnoreCase("YES")) {
        return Optional.of(UpgradeUtilities.getDefaultCompatible(targetVersion));
      }
      return Optional.empty();
    } catch (ConfigurationError e) {
      final Matcher matcher = versionPattern.matcher(raiseCompatible);
      if (!matcher.find()) throw e;    // Not a version pattern
      else if (matcher.group(2) == null && Integer.parseInt(matcher.group(1)) < 18) throw e;

      // Check the version is lower or equal to the target_version
      if (Utilities.cmpVersions(raiseCompatible, targetVersion, 0) == 0 && Utilities.cmpVersions(raiseCompatible,
                                                                                                 targetVersion) <= 0) {
        return Optional.of(raiseCompatible);
      } else {
        throw e;     // raise_compatible not between 18 and the target version
      }
    }
  }

  public boolean isWindowsADE() {
    return Constants.IS_WINDOWS && Utilities.isADE();
  }

  public DbEdition findTargetEdition(final String targetHome, final String targetVersion) {
    if (targetHome != null && !targetHome.equals("N/A") && Files.exists(Paths.get(targetHome))) {
      if (Constants.IS_WINDOWS) {
        return extractWindowsTargetEdition(targetHome);
      } else {
        return extractPosixTargetEdition(targetHome, Utilities.convert_version_to_n_dots(targetVersion, 0));
      }
    }
    return null;
  }

  public DbEdition extractWindowsTargetEdition(final String targetHome) {
    return Utilities.extractWindowsEditionFromRegistry(targetHome, logger).orElse(null);
  }

  public DbEdition extractPosixTargetEdition(final String targetHome, final String numberVersion) {

    if (!Files.exists(Paths.get(targetHome))) {
      logger.errorBoth("UCM_32", "target_home", targetHome);
      return null;
    }

    int numberVersionInt = Integer.parseInt(numberVersion);
    String filePathLibs = null;

    if (numberVersionInt < 18) {
      filePathLibs = targetHome + "/lib/libvsn" + numberVersion + ".a";
    } else if (numberVersionInt >= 18 && numberVersionInt < 21) {
      filePathLibs = targetHome + "/lib/libedtn" + numberVersion + ".a";
    } else {
      filePathLibs = targetHome + "/lib/libedtn.a";
    }

    if (!Files.exists(Paths.get(filePathLibs))) {
      logger.errorBoth("UCM_89", "target_home", targetHome);
      return null;
    }

    logger.info(lang.entxt("START"));
    try {
      String binFile = Utilities.readFile(filePathLibs);
      for (DbEdition editions : DbEdition.values()) {
        if (binFile != null && !binFile.isEmpty() && binFile.contains(editions.getVal())) {
          logger.info(lang.entxt(editions.getVal()));
          logger.info(lang.entxt("END"));
          return editions;
        }
      }
    } catch (COM103 e) {
      logger.warn(lang.entxt("UNEXPECTED_ERR"), e);
    }
    logger.info(lang.entxt("END"));
    return null;
  }

  public boolean validateSourceVSTargetEditions(final DbEdition sourceEdition, final DbEdition targetEdition) {
    // check user gave correct value for target_home, if not possible to detect edition
    // for this scenario -> edition is null
    if (sourceEdition == null) {
      logger.errorBoth("INVALID_VALUE", "source_edition", "null");
      StdUtil.errPrintln(lang.txt("INVALID_VALUE","source_edition","null"));
      return false;
    }
    if (targetEdition == null) {
      logger.errorBoth("INVALID_VALUE", "target_edition", "null");
      StdUtil.errPrintln(lang.txt("INVALID_VALUE","target_edition","null"));
      return false;
    }

    // only an EE source with an SE target is rejected
    return !sourceEdition.equals(DbEdition.EE) || !targetEdition.equals(DbEdition.SE);
  }

  public boolean validateCreateListener(String createListener,
                                        String targetHome,
                                        String targetIsRemoteMode,
                                        String sourceDbLink,
                                        String prefix) {
    NetCA oNetCA = new NetCA(targetHome, logger, UpgradeDirectory.TEMP_DIR.getDir());
    boolean isValidCL;
    try {
      oNetCA.validateNetCAEnviroment();
    } catch (final CommonException e) {
      logger.error(lang.entxt("UNEXPECTED_ERR"),e);
      return false;
    }
    isValidCL = oNetCA.isValidConfigParameter(createListener);
    if (targetIsRemoteMode.equalsIgnoreCase("YES") && isValidCL
        || !sourceDbLink.equals("N/A") && isValidCL) {
      logger.error(lang.entxt("UCM_93", prefix));
      return false;
    }
    return isValidCL;
  }

  public boolean validateStartTime(String startTime) {
    return CommonConfigUtils.validateStartTime(startTime, logger);
  }

  public boolean validateDrainTimeout(final String drainTimeOut, final List<String> errors, final boolean isConsole) {
    boolean valueValidation = Constants.DRAIN_TIMEOUT_PATTERN.matcher(drainTimeOut).matches();
    if (!valueValidation) {
      logger.errorBoth("INVALID_VALUE", CommonConfigParameters.drainTimeOut.getName(), drainTimeOut);
      errors.add(lang.txt("INVALID_VALUE", CommonConfigParameters.drainTimeOut.getName(), drainTimeOut));
      return false;
    } else if ("wait".equalsIgnoreCase(drainTimeOut) && !isConsole) {
      logger.errorBoth("UCM_RAC_INVALID_DRAIN_VALUE_AUTOUPGRADE");
      errors.add(lang.txt("UCM_RAC_INVALID_DRAIN_VALUE_AUTOUPGRADE"));
      return false;
    }
    return true;
  }

  public boolean validateCheckListFile(String checkListFile) {
    if (checkListFile != null && !checkListFile.equals("N/A")) {
      File f = new File(checkListFile);
      if (!f.exists() || !f.isFile()) {
        logger.errorBoth("INVALID_VALUE", "checkList", checkListFile);
        StdUtil.errPrintln(lang.txt("INVALID_VALUE", "checkList", checkListFile));
        return false;
      }
    }
    return true;
  }

  /**
   * Validates the parameter action and return its value
   *
   * @param rawAction the UserAction raw String
   * @return the UserAction or null
   */
  public UserAction validateAction(final String rawAction) {
    return GlobalParametersValidator.validateAction(rawAction);
  }

  /**
   * Decides whether the job is an RU patching rather than an upgrade.
   */
  public boolean isRuPatching(final String sourceVersion,
                              final String targetVersion,
                              final UpgradeSettingsGear gear,
                              final List<String> errors,
                              final String prefix,
                              final List<ClonedDB> clonedDbs,
                              final Map<TuneSetting, String> tuneSetting,
                              final boolean isCDB) {
    logger.info(lang.entxt("START"));
    logger.info(lang.entxt("UCM_72", sourceVersion, targetVersion));

    final boolean isPatching;
    final boolean isMajorVerEqual = Utilities.getMajorVersion(sourceVersion) == Utilities.getMajorVersion(targetVersion);
    final boolean isDistRacPatching = isCDB && isMajorVerEqual
        && tuneSetting.containsKey(TuneSetting.DISTRIBUTED_UPGRADE)
        && tuneSetting.get(TuneSetting.DISTRIBUTED_UPGRADE).equalsIgnoreCase("true");

    if (!clonedDbs.isEmpty()) {
      isPatching = isClonePatchingOnly(targetVersion, gear, errors, prefix, clonedDbs);
      logger.info(lang.entxt("UCM_79", "isClonePatchingOnly", isPatching));
    } else if (isDistRacPatching) {
      isPatching = isDistributedPatching(sourceVersion, targetVersion, gear, errors, prefix);
      logger.info(lang.entxt("UCM_79", "isDistributedPatching", isPatching));
    } else if (isMajorVerEqual) {
      isPatching = isRuOkay(sourceVersion, targetVersion, gear, errors, prefix);
      logger.info(lang.entxt("UCM_79", "isRuOkay", isPatching));
    } else {
      isPatching = false;
      logger.info(lang.entxt("UCM_79", "isRuPatching", isPatching));
    }

    logger.info(lang.entxt("UCM_76", isPatching));
    logger.info(lang.entxt("STOP"));
    return isPatching;
  }

  /**
   * Checks whether all cloned DBs are RU patched, rejecting a mix of patch and upgrade.
   * @param targetVersion target version given
   * @param gear UpgradeSettingsGear
   * @param errors list of errors in validation
   * @param prefix prefix retrieved
   * @param clonedDbs list of cloned DBs
   * @return boolean
   */
  private boolean isClonePatchingOnly(final String targetVersion,
                                      final UpgradeSettingsGear gear,
                                      final List<String> errors,
                                      final String prefix,
                                      final List<ClonedDB> clonedDbs) {
    boolean isUpgradePdbsPresent = false;
    boolean isPatchPdbsPresent = false;
    String lastRuDbName = "";
    String lastUpgDbName = "";

    logger.info(lang.entxt("START"));

    /* There can be a case where both Patch&Upgrade pdbs are present */
    for (final ClonedDB cloneDb : clonedDbs) {
      if (Utilities.getMajorVersion(cloneDb.getDbVersion()) == Utilities.getMajorVersion(targetVersion)) {
        lastRuDbName = cloneDb.getRemoteDbName();
        isPatchPdbsPresent = true;
      }

      if (Utilities.getMajorVersion(cloneDb.getDbVersion()) != Utilities.getMajorVersion(targetVersion)) {
        lastUpgDbName = cloneDb.getRemoteDbName();
        isUpgradePdbsPresent = true;
      }

      if (isPatchPdbsPresent && isUpgradePdbsPresent) {
        logger.errorBoth("UCM_77", lastUpgDbName, lastRuDbName);
        errors.add(lang.txt("UCM_77", lastUpgDbName, lastRuDbName));

        logger.info(lang.entxt("UCM_79", "isClonePatchingOnly", false));
        return false;
      }
    }

    /*
     * Valid cases here: only patch or only upgrade
     * The upgrade case does not require any validation,
     * so the only thing left to validate is the patching
     */
    if (isUpgradePdbsPresent) {
      logger.info(lang.entxt("UCM_79", "isClonePatchingOnly", false));
      return false;
    }

    /*
     * Only patch pdbs are left; each of them must pass the RU check
     */
    boolean isRuOkay = true;
    for (final ClonedDB cloneDb : clonedDbs) {
      logger.info(lang.entxt("UCM_80", cloneDb.getName(), cloneDb.getDbVersion()));
      if (!isRuOkay(cloneDb.getDbVersion(), targetVersion, gear, errors, prefix)) {
        isRuOkay = false;
      }
    }

    if (isRuOkay) {
      logger.info(lang.entxt("UCM_76", true));
      logger.info(lang.entxt("UCM_79", "isClonePatchingOnly", true));
      return true;
    } else {
      logger.info(lang.entxt("UCM_76", false));
      logger.info(lang.entxt("UCM_79", "isClonePatchingOnly", false));

      logger.info(lang.entxt("STOP"));
      return false;
    }
  }

  private boolean isDistributedPatching(final String sourceVersion,
                                        final String targetVersion,
                                        final UpgradeSettingsGear gear,
                                        final List<String> errors,
                                        final String prefix) {
    logger.info(lang.entxt("START"));
    final UpgradeSourceDBValidator dbValidator = gear.getValidator(prefix);
    final boolean isRuOkay;
    final boolean isFollower = gear.isFollower();

    if (isFollower) {
      isRuOkay = dbValidator.isRootPatched();
    } else {
      isRuOkay = isRuOkay(sourceVersion, targetVersion, gear, errors, prefix);
    }

    logger.info(lang.entxt("UCM_79", "isDistributedPatching", isRuOkay));
    logger.info(lang.entxt("STOP"));
    return isRuOkay;
  }

  private boolean isRuOkay(final String sourceVersion,
                           final String targetVersion,
                           final UpgradeSettingsGear gear,
                           final List<String> errors,
                           final String prefix) {
    logger.info(lang.entxt("START"));
    if (Utilities.getMajorVersion(sourceVersion) < 19) {
      logger.info(lang.entxt("UCM_74", sourceVersion, targetVersion));
      logger.info(lang.entxt("UCM_79", "isRuOkay", false));
      return false;
    } else if (gear.getDeployMode() == DeployMode.POSTFIXUPS) {
      logger.info(lang.entxt("UCM_75"));
      logger.info(lang.entxt("UCM_79", "isRuOkay", false));
      return false;
    } else {
      if (gear.getDeployMode() != DeployMode.CREATE_HOME) {
        // In place
        if (UpgradeUtilities.cmpVersions(sourceVersion, targetVersion, 4) >= 1) {
          logger.errorBoth("UCM_71", sourceVersion, targetVersion);
          errors.add(lang.txt("UCM_71", sourceVersion, targetVersion));
          logger.errorBoth("UCM_70", prefix);
          errors.add(lang.txt("UCM_70", prefix));
          logger.info(lang.entxt("UCM_79", "isRuOkay", false));
          return false;
        }
      } else {
        if (UpgradeUtilities.cmpVersions(sourceVersion, targetVersion, 0) >= 1) {
          logger.errorBoth("UCM_71", sourceVersion, targetVersion);
          errors.add(lang.txt("UCM_71", sourceVersion, targetVersion));
          logger.errorBoth("UCM_70", prefix);
          errors.add(lang.txt("UCM_70", prefix));
          logger.info(lang.entxt("UCM_79", "isRuOkay", false));
          return false;
        }
      }
    }
    logger.info(lang.entxt("UCM_79", "isRuOkay", true));
    logger.info(lang.entxt("STOP"));
    return true;
  }

  public boolean validateCustomEnv(String customEnv) {
    return CommonConfigUtils.validateCustomEnv(customEnv, logger);
  }

  public boolean validateTargetPdbName(String targetPdbName) {
    if (targetPdbName.equals("N/A"))
      return true;

    final Matcher pdbNameMatcher = pdbNamePattern.matcher(targetPdbName);
    final boolean pdbNameOK = pdbNameMatcher.find();
    if (!pdbNameOK) {
      logger.error(lang.entxt("INVALID_VALUE", UpgradeConfigParameters.targetPdbName.getName(), targetPdbName),
                   lang.txt("INVALID_VALUE", UpgradeConfigParameters.targetPdbName.getName(), targetPdbName));
    }
    return pdbNameOK;
  }

  public static boolean isValidateEdition(final DbEdition dbEdition, final UpgLogger logger, final String prefix,
                                          final List<String> errors) {
    logger.debug("Checking if edition is allowed [" + prefix + "]");
    if (dbEdition == DbEdition.FREE) {
      logger.error(lang.entxt("DATABASE_EDITION_NOT_SUPPORTED", dbEdition.getVal(), prefix));
      errors.add(lang.txt("DATABASE_EDITION_NOT_SUPPORTED", dbEdition.getVal(), prefix));
      return false;
    }
    return true;
  }

  public boolean validateParallelPdbCreationClause(String parallelCreateDegree) {
    try {
      if (Integer.parseInt(parallelCreateDegree) == 0)
        return true;
      else if (Integer.parseInt(parallelCreateDegree) >= 0)
        return true;
      else {
        logger.error(lang.entxt("UCM_85",
                                parallelCreateDegree,
                                UpgradeConfigParameters.targetPdbName.getName()));
        return false;
      }
    } catch (Exception e) {
      logger.error(lang.entxt("UCM_85", parallelCreateDegree, UpgradeConfigParameters.targetPdbName.getName()));
      return false;
    }
  }

  public boolean validateTuneSetting(Map<TuneSetting, String> tuneSetting, final List<Container> pdbs,
                                     final String prefix, final List<String> errors) {
    boolean isDistUpg = tuneSetting.getOrDefault(TuneSetting.DISTRIBUTED_UPGRADE, "false")
                                   .equalsIgnoreCase("true");
    boolean isPF = tuneSetting.getOrDefault(TuneSetting.PROACTIVE_FIXUPS, "false").equalsIgnoreCase("true");

    if (isDistUpg && isWindows()) {
      final String error = lang.txt("CLU_M50", "tune_setting", TuneSetting.DISTRIBUTED_UPGRADE.name());
      errors.add(error);
      logger.error(error);
      return false;
    }

    if (isPF) {
      if (isWindows()) {
        final String   error = lang.txt("PROACTIVE_FIXUPS_NOT_SUPPORTED_ON_WINDOWS", prefix);
        errors.add(error);
        logger.error(error);
        return false;
      } else if (AppUtils.hasAppContainers(pdbs)) {
        final String error = lang.txt("PROACTIVE_FIXUPS_NOT_SUPPORTED_FOR_APPCON", prefix);
        errors.add(error);
        logger.error(error);
        return false;
      }
    }

    return true;
  }

  public String readRawWinCred(final String rawCredential) {
    if (rawCredential.equalsIgnoreCase("N/A")) {
      return "N/A";
    } else if (rawCredential.equalsIgnoreCase("NO")) {
      logger.info(lang.txt("CVWC_IGNORE_GLOBAL"));
      return "N/A";
    } else {
      return rawCredential;
    }
  }

  public boolean validateWinCredential(List<String> errors, String winCredential) {

    if (winCredential.equalsIgnoreCase("N/A")) {
      // user didn't want to define a global value
      return true;
    } else if (!isWindows()) {
      errors.add(lang.txt("UCM_63", UpgradeConfigParameters.winCredentialPath.getName()));
      return false;
    } else {
      // win credentials were defined, we need to check if the path exists.
      final Path winCredPath = Paths.get(winCredential).toAbsolutePath();
      //make sure path is valid
      if (!Files.exists(winCredPath)) {
        errors.add(lang.txt("CVWC_DIR_NOT_FOUND"));
        return false;
      } else if (!Files.isDirectory(winCredPath)) {
        errors.add(lang.txt("CVWC_PATH_NOT_DIR"));
        return false;
      }
    }
    return true;
  }

  /**
   * Checks that the Windows credential XML file exists in the credential path.
   * @param sid Oracle_SID
   * @param prefix AutoUpgrade's prefix
   * @param winCredential Windows Credentials value
   * @param errors List of errors
   * @return true if validation OK, false otherwise
   */
  public boolean validateWinCredentialExists(final String sid, final String prefix, final String winCredential, final List<String> errors) {

    // only do something if on Windows
    if (!isWindows()) return true;

    // do nothing if default
    final String defaultValue = UpgradeConfigParameters.winCredentialPath.getDefaultValue();
    if (winCredential.equalsIgnoreCase(defaultValue)) return true;

    final boolean isLocal = UpgradeConfigParameters.winCredentialPath.isDefinedLocally(prefix);
    final String credFileName = (isLocal) && (!sid.equalsIgnoreCase("N/A")) ? sid : "current_jobs";
    final String winCred = Paths.get(winCredential).resolve(credFileName + ".xml").toAbsolutePath().toString();
    final File xmlFile = new File(winCred);
    if (!xmlFile.exists()) {
      errors.add(lang.txt("LWC_XML_NOT_FOUND"));
      return false;
    }
    return true;
  }

  public boolean validateDeleteWinCredential(final String prefix, final List<String> errors, String winCred, String deleteWinCred) {

    // do nothing - parameter was set to default
    if (deleteWinCred.equalsIgnoreCase(UpgradeConfigParameters.deleteWinCredentialFile.getDefaultValue())) {
      return true;
    }

    final String deleteWinCredFileName = UpgradeConfigParameters.deleteWinCredentialFile.getName();
    // delete_windows_credential_file can only be set on Windows
    if (!isWindows()) {
      String error = lang.txt("UCM_63", deleteWinCredFileName);
      errors.add(error);
      return false;
    }

    // we can't just delete the xml file since we have no global path to it
    if (winCred.equalsIgnoreCase("N/A")) {
      String error = lang.txt("LWC_NO_WINCRED_PATH");
      errors.add(error);
      return false;
    }

    final boolean isDeleteWinCredLocal = UpgradeConfigParameters.deleteWinCredentialFile.isDefinedLocally(prefix);
    final boolean isWinCredLocal = UpgradeConfigParameters.winCredentialPath.isDefinedLocally(prefix);
    // a locally defined delete parameter needs a locally defined credential path
    if (isDeleteWinCredLocal && !isWinCredLocal) {
      String error = lang.txt("LWC_WINCRED_NOT_LOCAL", prefix);
      errors.add(error);
      return false;
    }
    return true;
  }

  /**
   * Validates the degree of parallelism for dictionary stats gathering.
   * @param parallelStatsDegree string degree supplied by user
   * @param prefix candidate job prefix
   * @return true if either OK or N/A, false otherwise
   */
  public boolean validateParallelStatsDegree(final String parallelStatsDegree, final String prefix) {
    if (parallelStatsDegree.equals("N/A")) return true;

    try {
      final int degree = Integer.parseInt(parallelStatsDegree);
      if (degree < 0) {
        logger.error(lang.entxt("INVALID_STATS_DEGREE", parallelStatsDegree));
        return false;
      }
      if ("YES".equalsIgnoreCase(UpgradeConfigParameters.dictionaryStatsBefore.getValue(prefix))) {
        return true;
      }
      logger.error(lang.entxt("PARALLEL_STATS_INVALID_WITH_NO_STATS"));
      return false;
    } catch (Exception e) {
      logger.error(lang.entxt("INVALID_STATS_DEGREE", parallelStatsDegree));
      return false;
    }

  }
}
