/*
 * Derives per-database patching values for every prefix in the gear's builder map, in one of two
 * phases fixed when the link is built. Before the configuration queries, it reads each source
 * Oracle Home (base, version, OPatch version, binary options, and ORA_LP_ENABLE on Windows) and
 * then enforces restrictions. After the queries, it derives RAC details and the edition, fills a
 * missing source version, sets SID and database name in create-home mode, and finishes the 23 and
 * target-home settings. Both phases write into the shared PatchConfigBuilder instances and the
 * gear's maps. The oracle-base map must be filled before restrictions read it.
 */
package oracle.patch.config.links;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.RacConfigInfo;
import oracle.commons.utils.errors.COM103;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.OHDetails;
import oracle.commonx.config.OracleHomeValidator;
import oracle.commonx.config.rac.ClusterDetails;
import oracle.commonx.config.rac.SrvctlConfig;
import oracle.commonx.config.rac.SrvctlScannable;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.RACPojo;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.PatchSettingsGear;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.patchzip.OPatchZipInfo;
import oracle.patch.pojo.PatchApply;
import oracle.patch.pojo.binaryoption.OracleHomeBinaryOptions;
import oracle.patch.utils.errors.PATCH113;

/**
 * Derive patching values based on the input/settings for the database patching
 * processing.
 */
public class DeriveConfigValues extends CLILink<PatchSettingsGear> {
  /**
   * Holds a no-logging logger until process swaps in the gear's logger, so methods called directly
   * without process log nowhere.
   */
  private UpgLogger logger = Utilities.getNoLoggingLogger();
  private final Language lang;
  /**
   * True for the phase run before the configuration queries and false for the phase run after
   * them; it never changes after construction.
   */
  private final boolean beforeQueries;
  /**
   * Folder under the Oracle Home that holds the edition library files: bin on Windows, lib on
   * other platforms.
   */
  private static final String EDITION_FILE_SUBDIRECTORY =
      Constants.IS_WINDOWS ? "bin" : "lib";
  /**
   * Only major version 19 gets a suffix: 19 gives "19", while 21 or 23 gives the empty string.
   */
  static final Function<Integer, String> EDITION_FILE_SUFFIX =
      version -> version == 19 ? String.valueOf(version) : "";
  /**
   * Name of the active edition file; on non-Windows hosts, major version 19 gives libedtn19.a and
   * any other version gives libedtn.a.
   */
  private static final Function<Integer, String> EDITION_FILE_NAME =
      majorVersion -> {
        String versionSuffix = EDITION_FILE_SUFFIX.apply(majorVersion);
        return Constants.IS_WINDOWS ?
            String.format("oraedtn%s.dll", versionSuffix) :
            String.format("libedtn%s.a", versionSuffix);
      };

  /**
   * Matches the edition-specific copies such as libedtn19_ent.a; group 1 captures the two or three
   * word characters after the underscore, which deriveEdition maps to a DbEdition.
   */
  private static final Function<Integer, Pattern> EDITION_FILE_NAME_PATTERN =
      majorVersion -> {
        String versionSuffix = EDITION_FILE_SUFFIX.apply(majorVersion);
        return Constants.IS_WINDOWS ?
            Pattern.compile(
                String.format("oraedtn%s_((\\w){2,3}).dll.dbl", versionSuffix)) :
            Pattern.compile(
                String.format("libedtn%s_((\\w){2,3}).a", versionSuffix));
      };

  /**
   * set the appropriate process before or after constructing the db queries
   *
   * @param beforeQueries true while deriving configuration values (before)
   *                      queries are executed, false if they are after queries
   *                      are executed.
   */
  private DeriveConfigValues(boolean beforeQueries) {
    this.lang = Language.getInstance();
    this.beforeQueries = beforeQueries;
  }

  /**
   * Builds the link for the phase that reads the Oracle Home and enforces restrictions.
   */
  public static DeriveConfigValues beforeQueries() {
    return new DeriveConfigValues(true);
  }

  /**
   * Builds the link for the phase meant to run once the configuration queries are done.
   */
  public static DeriveConfigValues afterQueries() {
    return new DeriveConfigValues(false);
  }

  /**
   * Process the gear and derive patching configuration values.
   *
   * @param gear the gear containing all patch configuration settings
   */
  @Override
  public void process(PatchSettingsGear gear) {
    logger = gear.getLogger();
    // Later executions keep what the first run derived and just hand the gear on.
    if(!gear.isFirstExecution()) {
      logger.info(lang.entxt("SKIPPING_LINK", this.getClass().getName()));
      this.nextLink(gear);
      return;
    }

    if(beforeQueries) {
      // Must come first, because it fills the oracle-base map that enforceRestrictions reads for
      // every prefix with a source home.
      deriveValuesFromOH(gear);
      enforceRestrictions(gear);
    } else {
      deriveValuesAfterDBQueries(gear);
      // Fills a source version only if it is still undefined after the Oracle Home phase and the
      // steps above.
      deriveSourceVersion(gear);
      updateSidForCreateHome(gear);
      requireRuApplyFor23(gear);
      generateTargetOHSettings(gear);
    }

    // Go to the next link in the chain
    this.nextLink(gear);
  }

  /**
   * Update the SID (DBNAME for that matter) if the deployment mode is for a
   * create home.
   * @param gear the patching gear containing all settings for the build
   */
  private void updateSidForCreateHome(PatchSettingsGear gear) {
    // Replaces the gear's user configs with a new empty map on every call, whatever the deploy
    // mode.
    Map<String, PatchConfig> configs = new HashMap<>();
    gear.setUserConfigs(configs);
    Set<String> prefixes = gear.getBuilderMap().keySet();
    gear.getBuilderMap().forEach((prefix, builder) -> {
      // If the mode is not create home, do nothing.
      if(gear.getDeployMode() != DeployMode.CREATE_HOME) {
        return;
      }

       // getCreateHomePrefix is given all prefixes plus the current one; an empty result leaves
       // SID and database name as they were.
       Optional<String> newSidO =
           Utilities.getCreateHomePrefix(prefixes, prefix);

       newSidO.ifPresent(newSid -> {
        builder.sid(newSid);
        builder.dbName(newSid);
       });
    });
  }

  /**
   * Derive all settings that are contained in the source Oracle Home or in
   * files contained in the source Oracle Home
   *
   * @param gear the patching gear
   */
  private void deriveValuesFromOH(PatchSettingsGear gear) {
    // The map is put on the gear first and then filled per prefix, so every prefix ends up with
    // exactly one pair.
    Map<String, String[]> oracleBaseMap = new HashMap<>();
    gear.setOracleBaseMap(oracleBaseMap);

    gear.getBuilderMap().forEach((prefix, builder) -> {
      // A prefix without a source home gets an N/A pair and skips every Oracle Home read below,
      // since each of those needs a home path.
      if(!gear.getPrefixInfo(prefix).isSourceHomeSet()) {
        /*
         * Map a pair with both values 'N/A'.
         */
        oracleBaseMap.put(prefix, new String[] { "N/A", "N/A" });
        return;
      }

      deriveOHValues(prefix, builder, oracleBaseMap);
      deriveOPatchVersion(prefix, builder);
      deriveBinaryOptions(prefix, builder);
      // ORA_LP_ENABLE comes from the registry, so it is only derived on Windows.
      if(Utilities.isWindows()) {deriveOraLpEnable(prefix, builder); }
    });
  }

  /**
   * Go through the various patch-builders and enforce restrictions as required.
   * @param gear the patching gear
   * @throws ConfigurationError when required configurations are not met.
   */
  void enforceRestrictions(PatchSettingsGear gear) throws ConfigurationError {
    gear.getBuilderMap().forEach((prefix, builder) -> {
      // In download mode, no restriction is checked for any prefix.
      if(gear.getDeployMode().isDownload()) { return; }

      // Ensure that the ora-base is defined
      if(gear.getPrefixInfo(prefix).isSourceHomeSet()) {
        // Slot 0 holds the derived base; N/A here means the Oracle Home checks returned N/A, so
        // the error names the orabase utility and the user log. Because the exception leaves the
        // lambda, the first failing prefix ends the whole loop.
        String oracleBase = gear.getOracleBaseMap().get(prefix)[0];
        if(oracleBase.equals("N/A")) {
          Path oraBaseUtil =
              Paths.get(builder.getSourceHome(), "bin",
                  "orabase" + Constants.OPTIONAL_WINDOWS_EXE_EXTENSION);
          Path globalUserLog = Paths.get(gear.getLogsBase(),
              "autoupgrade_patching_user.log");
          logger.error(lang.entxt("UCM_20", oraBaseUtil, prefix, globalUserLog));
          throw new ConfigurationError(
              lang.txt("UCM_20", oraBaseUtil, prefix, globalUserLog));
        }
      }

      // The RU apply restriction holds on every platform; the cluster-node, RAC RU and patch-apply
      // restrictions below are checked only off Windows.
      builder.enforceRuApplyRestriction();

      // All enforcements for something other than the Windows platform.
      if(!Constants.IS_WINDOWS) {
        builder.enforceClusterNodesRestriction();
        builder.enforceRacRuApplyRestriction();
        builder.enforcePatchApplyRestriction();
      }
    });
  }

  /**
   * Derive values for 23 and greater, double check the settings against other
   * restrictions.
   * @param gear the settings gear for the apply
   */
  void requireRuApplyFor23(PatchSettingsGear gear) {
    gear.getBuilderMap().values()
        .forEach(PatchConfigBuilder::requireRuApplyFor23);
  }

  /**
   * Generate the target Oracle Home settings.
   * @param gear the settings gear for the apply
   */
  void generateTargetOHSettings(PatchSettingsGear gear) {
    gear.getBuilderMap().values()
        .forEach(PatchConfigBuilder::generateTargetOHSettings);
  }

  /**
   * Derive values based on query results.
   *
   * @param gear the patching gear
   */
  private void deriveValuesAfterDBQueries(PatchSettingsGear gear) {
    gear.getBuilderMap().forEach((prefix, builder) -> {
      // For each prefix, RAC values are set before the edition, and both write only to that
      // prefix's builder.
      deriveRacValues(gear, prefix, builder);
      deriveEdition(prefix, builder, gear);
    });
  }

  /**
   * Derive and set the source version from the target version if not present.
   *
   * @param gear the patching gear
   */
  private void deriveSourceVersion(PatchSettingsGear gear) {
    gear.getBuilderMap().forEach((prefix, builder) -> {
      Optional<String> sourceVersionO =
          Utilities.getNotDefinedOptional(builder.getSourceVersion());
      // A source version that is already defined, whether from the user or the Oracle Home phase,
      // is kept as it is.
      if(sourceVersionO.isPresent()) { return; }

      // Takes the major version of the RU entry in the patch apply map, else the builder's target
      // major version, else -1; for example, no RU entry and a target major version of 23 gives
      // 23.
      int majorVersion = PatchUtilities.extractDotVersionString(
          builder.getPatchApplyMap(), PatchApply.RU).map(Utilities::getMajorVersion)
          .orElse(builder.getTargetMajorVersion().orElse(-1));
      // The major version is expanded with convert_version_to_n_dots and a count of 4; -1 means
      // neither source gave a version, and the prefix fails with DCV_NO_TARGET_VERSION.
      String usableVersion = majorVersion != -1 ?
          Utilities.convert_version_to_n_dots(String.valueOf(majorVersion), 4) :
          null;

      if(usableVersion != null) {
        builder.sourceVersion(usableVersion);
      } else {
        throw new ConfigurationError(
            lang.txt("DCV_NO_TARGET_VERSION", prefix));
      }
    });
  }

  /**
   * Derive oracle-home based settings for the source database.
   *
   * @param prefix        the prefix id, corresponds to the build tree prefix
   * @param builder       the builder to set the derived settings
   * @param oracleBaseMap the oracle-base mapping to set the base for this
   *                      derived database.
   */
  private void deriveOHValues(String prefix, PatchConfigBuilder builder,
      Map<String, String[]> oracleBaseMap) {
    // A defined version is handed to the validator through the supplier, and the version read from
    // the home is stored only when this Optional is empty.
    Optional<String> sourceVersionO =
        Utilities.getNotDefinedOptional(builder.getSourceVersion());

    // Gather the oracle home details
    OHDetails sourceHomeDetails = OracleHomeValidator.newInstance(
        builder.getSourceHome(), builder.getDbName(), () -> sourceVersionO,
        logger).runAllUtilities();

    builder.sourceBase(sourceHomeDetails.getOraBase());
    builder.sourceOracleBaseConfig(sourceHomeDetails.getOraBaseConfig());
    builder.sourceOrabaseHome(sourceHomeDetails.getOraBaseHome());
    if(!sourceVersionO.isPresent()) {
      builder.sourceVersion(sourceHomeDetails.getOraVersion());
    }

    String orabase = sourceHomeDetails.getOraBase();
    // Both slots of the pair get the same derived base.
    oracleBaseMap.put(prefix, new String[] { orabase, orabase });
  }

  /**
   * @param gear   the gear containing all patch configuration build settings
   * @param prefix the prefix that maps to the gear prefix values
   * @param builder   the builder the RAC configuration is stored in
   */
  private void deriveRacValues(PatchSettingsGear gear, String prefix,
      PatchConfigBuilder builder) {
    // Only queried databases get cluster details built from srvctl; the others get a default RAC
    // pojo filled with N/A.
    if(builder.isQueryDB()) {
      // A queried prefix must have an execution environment; if it has none, an
      // IllegalStateException is thrown rather than a ConfigurationError.
      ExecutionEnv env = gear.getEnv(prefix).orElseThrow(IllegalStateException::new);

      RacConfigInfo racInfo = new PatchRacInfo(gear, prefix);
      SrvctlScannable srvctlConfig = new SrvctlConfig(logger, env.getOracleHome(),
          builder.getSourceVersion(), racInfo);
      builder.sourceCluster(
          new ClusterDetails(logger, srvctlConfig, racInfo).buildPojo());
    } else {
      builder.sourceCluster(RACPojo.getDefaultInstance("N/A", "N/A"));
    }
  }

  /**
   * @param prefix  the prefix id
   * @param builder the builder that needs the OPatch version set.
   */
  private void deriveOPatchVersion(String prefix, PatchConfigBuilder builder) {
    Path sourceOH = Paths.get(builder.getSourceHome());
    OPatchZipInfo oPatchZipInfo;
    try {
      // A COM103 while reading the OPatch version becomes a ConfigurationError that names the home
      // and prefix and keeps the cause.
      oPatchZipInfo = OPatchZipInfo.newInstanceFromOH(sourceOH);
      builder.setOPatchVersion(oPatchZipInfo.getVersion());
    } catch(COM103 e) {
      throw new ConfigurationError(
          lang.txt("DCV_OPATCH_FAIL", sourceOH.toString(), prefix), e);
    }
  }

  /**
   * Derive the edition from the Oracle Home files, or from the registry on
   * Windows.
   *
   * @param prefix  the prefix target for this derived edition
   * @param builder the builder to set the edition on
   * @param gear    the settings gear driving the tool, database type check.
   */
  void deriveEdition(String prefix, PatchConfigBuilder builder,
      PatchSettingsGear gear) {
    // An edition already on the builder is kept, and a prefix without a source home has no files
    // to inspect.
    if(builder.getDbEdition() != null) { return; }

    if(!gear.getPrefixInfo(prefix).isSourceHomeSet()) { return; }

    String sourceHome = builder.getSourceHome();
    // Windows either sets the edition from the registry or fails, so the file checks below run
    // only on other platforms.
    if(Constants.IS_WINDOWS) {
      Optional<DbEdition> dbEditionO = Utilities.extractWindowsEditionFromRegistry(
          builder.getSourceHome(), logger);
      if(dbEditionO.isPresent()) {
        builder.dbEdition(dbEditionO.get());
        return;
      } else {
        logger.error(lang.entxt("DCV_EDITION_DERIVE_FAIL", sourceHome, prefix));
        throw new ConfigurationError(
            lang.txt("DCV_EDITION_DERIVE_FAIL", sourceHome, prefix));
      }
    }

    Path libPath = Paths.get(sourceHome, EDITION_FILE_SUBDIRECTORY);
    // The source version must be set by now, because its major version picks both the file name
    // and the pattern.
    int majorVersion = Utilities.getMajorVersion(builder.getSourceVersion());
    Path editionPath = libPath.resolve(EDITION_FILE_NAME.apply(majorVersion));
    Pattern editionPattern = EDITION_FILE_NAME_PATTERN.apply(majorVersion);

    // Checksum of the active edition file, compared with each edition-specific copy to find which
    // one is in use.
    String editionChecksum = Utilities.fileCheckSum(editionPath, logger);

    String fileExtension;
    Path matchingEdition;
    // Files.walk also descends into subfolders and is closed by the try. The first file whose
    // whole name matches the pattern and whose checksum equals the active file's is taken.
    try(Stream<Path> paths = Files.walk(libPath)) {
      matchingEdition = paths
          .filter(p -> p.getFileName().toString()
              .matches(editionPattern.toString()))
          .filter(p -> Utilities.fileCheckSum(p, logger).equals(editionChecksum))
          .findFirst().orElse(null);
    } catch(IOException e) {
      logger.error(lang.entxt("DCV_EDITION_READ_FAIL", sourceHome, prefix));
      throw new ConfigurationError(
          lang.txt("DCV_EDITION_READ_FAIL", sourceHome, prefix));
    }


    if(matchingEdition != null) {
      Matcher matcher = editionPattern.matcher(
          matchingEdition
              .getFileName().toString());

      // For example, libedtn19_ent.a with the same checksum as libedtn19.a yields "ent", which
      // maps to EE below; no match gives N/A.
      fileExtension = matcher.matches() ? matcher.group(1) : "N/A";
    } else {
      fileExtension = "N/A";
    }

    DbEdition dbEdition;
    // Any tag not listed, including N/A, leaves the edition null and fails the prefix.
    switch(fileExtension) {
      case "cee":
        dbEdition = DbEdition.CORE_EE;
        break;
      case "cse":
        dbEdition = DbEdition.CORE_SE;
        break;
      case "ent":
        dbEdition = DbEdition.EE;
        break;
      case "std":
        dbEdition = DbEdition.SE2;
        break;
      case "xp":
        dbEdition = DbEdition.XP;
        break;
      case "hp":
        dbEdition = DbEdition.HP;
        break;
      default:
        dbEdition = null;
    }

    if(dbEdition == null) {
      logger.error(lang.entxt("DCV_EDITION_DERIVE_FAIL", sourceHome, prefix));
      throw new ConfigurationError(
          lang.txt("DCV_EDITION_DERIVE_FAIL", sourceHome, prefix));
    }
    // matchingEdition is never null here: a null match yields N/A and has already thrown above.
    logger.info(lang.entxt("LOG_TWO_VALUES", matchingEdition.toString(),
        dbEdition.toString()));

    builder.dbEdition(dbEdition);
  }

  /**
   * Set the binary options object for this builder.
   *
   * @param prefix  the prefix id, the tag that is used to identify this
   *                database
   * @param builder the builder to use the binary options object
   */
  void deriveBinaryOptions(String prefix, PatchConfigBuilder builder) {
    Path sourceOH = Paths.get(builder.getSourceHome());
    try {
      // A PATCH113 while reading binary options becomes a ConfigurationError carrying the home,
      // prefix and cause.
      builder.sourceBinaryOptions(
          OracleHomeBinaryOptions.newInstance(sourceOH, logger));
    } catch(PATCH113 e) {
      throw new ConfigurationError(
          lang.txt("DCV_BINARY_OPTION_FAIL", sourceOH, prefix), e);
    }
  }

  /**
   * Derive and set the registry value ORA_LP_ENABLE if not supplied by the
   * user.
   *
   * @param prefix  the prefix id
   * @param builder the builder to set the value on
   */
  void deriveOraLpEnable(String prefix, PatchConfigBuilder builder) {
    // Only fills the value when the user left it as N/A and a source home is known; if the
    // registry has no value, N/A stays.
    if(builder.getOraLpEnable().equalsIgnoreCase("N/A")
        && !builder.getSourceHome().equalsIgnoreCase("N/A")) {
      Optional<String> sourceLpEnable =
          Utilities.extractOraLpEnableFromRegistry(builder.getSourceHome(),
              logger);
      if (sourceLpEnable.isPresent()) {
        logger.infoBoth("DCV_ORA_LP_ENABLE", sourceLpEnable.get(), prefix);
        builder.oraLpEnable(sourceLpEnable.get());
      }
    }
  }
}
