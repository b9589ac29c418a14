/*
 * Validates one database entry of the upgrade configuration, chosen by its prefix, and fills an
 * UpgradeConfigBuilder with the checked values. craft reads the raw parameters for the prefix and
 * queries the source database through the validator that the settings gear returns. It then checks
 * each setting in turn. Most failures log a message, add it to the shared errors list and return
 * at once, while a few problems throw ConfigurationError instead. Helper validators and the PDB
 * configurables write into the same list, so callers read the result through isValid and errors
 * after craft returns.
 */
package oracle.upgrade.autoupgrade.config.crafter;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.boot.BootSettings;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.config.OHDetails;
import oracle.commonx.config.OracleHomeValidator;
import oracle.commonx.config.rac.ClusterDetails;
import oracle.commonx.config.rac.SrvctlConfig;
import oracle.commonx.config.rac.SrvctlScannable;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.pojos.DatabaseRole;
import oracle.commonx.pojos.pojos.DbCpu;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.DBType;
import oracle.commonx.utils.pojos.RACPojo;
import oracle.upgrade.autoupgrade.config.DBValidable;
import oracle.upgrade.autoupgrade.config.TargetCDBValidator;
import oracle.upgrade.autoupgrade.config.TuneSettingsParser;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeConfigUtils;
import oracle.upgrade.autoupgrade.config.UpgradeConfigValidator;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.config.UpgradeSourceDBValidator;
import oracle.upgrade.autoupgrade.config.pdbs.Non2PDB;
import oracle.upgrade.autoupgrade.config.pdbs.Non2PDBUpg;
import oracle.upgrade.autoupgrade.config.pdbs.PDBConfigurable;
import oracle.upgrade.autoupgrade.config.pdbs.StandardProcessor;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.HcheckOption;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.dbinspector.checks.old_time_zones_exist;
import oracle.upgrade.commons.dbinspector.checks.post_dictionary;
import oracle.upgrade.commons.dbinspector.checks.post_recompile;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.CatctlValidArgs;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.TuneSetting;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * Keeps the messages from craft for the later isValid and errors calls; the list is never cleared,
 * so messages from earlier craft calls on the same instance remain.
 */
public class HalfUpgCreator implements Crafteable {

  /**
   * Shared error sink: this class adds to it directly, and it is also passed to
   * UpgradeConfigValidator helpers, Non2PDB and Non2PDBUpg, which can add their own messages.
   */
  private final List<String> errors = new ArrayList<>();
  private final Language lang = Language.getInstance();
  
  /**
   * Checks run in a fixed order, and most failures stop the method before the builder is touched.
   * The builder is only filled at the end of the branch where a usable target version was found;
   * otherwise the trailing else records the target version errors.
   */
  @Override
  public void craft(String prefix, UpgradeConfigBuilder builder, UpgradeSettingsGear gear) {
    final UpgLogger logger = gear.getLogger();
    final DeployMode deployMode = gear.getDeployMode();
    final UpgradeConfigValidator ucv = new UpgradeConfigValidator(logger);
    logger.info(lang.txt("UCM_4",prefix));
    logger.debug("dbEntry "+prefix);
    
    // Values already loaded on the builder from the source database; the PDB list read here is
    // pruned later for PDB upgrades.
    final String oracleSid = builder.getSid();
    final List<Container> pdbs = builder.getPdbList();
    final String version = builder.getDbVersion();
    final boolean isCDB = builder.isCdb();
    final List<ClonedDB> clonedDbs = builder.getClonedDBs();
    // Each getValue(prefix) reads the parameter for this entry; later checks treat the string
    // "N/A" as "not set" for these values.
    final String startTime = UpgradeConfigParameters.startTime.getValue(prefix);
    final String checklist = UpgradeConfigParameters.checkList.getValue(prefix);
    final String upgradeNode = UpgradeConfigParameters.upgradeNode.getValue(prefix);
    final String targetTnsAdminDir = UpgradeConfigParameters.targetTnsAdminDir.getValue(prefix);
    final String targetLdapAdminDir = UpgradeConfigParameters.targetLdapAdminDir.getValue(prefix);
    final String rawRunUtlrp = UpgradeConfigParameters.runUtlrp.getValue(prefix);
    final String rawReplay = UpgradeConfigParameters.replay.getValue(prefix);
    final String rawTuneSetting = UpgradeConfigParameters.tune_setting.getValue(prefix);
    final String rawTimezoneUpg = UpgradeConfigParameters.timezoneUpg.getValue(prefix);
    final String delDuringUpgradePfile = UpgradeConfigParameters.delDuringUpg.getValue(prefix);
    final String addDuringUpgradePfile = UpgradeConfigParameters.addDuringUpg.getValue(prefix);
    final String delAfterUpgradePfile = UpgradeConfigParameters.delAfterUpg.getValue(prefix);
    final String addAfterUpgradePfile = UpgradeConfigParameters.addAfterUpg.getValue(prefix);
    final String customEnv = UpgradeConfigParameters.env.getValue(prefix);
    final String targetCdb = UpgradeConfigParameters.targetCdb.getValue(prefix);
    final String rawEnableLocalUndo = UpgradeConfigParameters.enableLocalUndo.getValue(prefix);
    final String ignoreErrors = UpgradeConfigParameters.ignoreErrors.getValue(prefix);
    final String rawTerminateBlockingSessions = UpgradeConfigParameters.terminateBlockingSessions.getValue(prefix);
    
    final String rawLogsDirectory = UpgradeConfigParameters.logsDirectory.getValue(prefix);
    final String targetHome = UpgradeConfigParameters.targetHome.getValue(prefix);
    final String rawTargetVersion = UpgradeConfigParameters.targetVersion.getValue(prefix);
    final String catctlOptions  = UpgradeConfigParameters.catctlOptions.getValue(prefix);
    final String rawRaiseCompatible = UpgradeConfigParameters.raiseCompatible.getValue(prefix);
    final String rawPatchInUpgradeMode = UpgradeConfigParameters.patchInUpgradeMode.getValue(prefix);

    // All source database queries below (name, edition, compatible, trace dir, instance, CPU,
    // role) go through this per-prefix validator.
    final UpgradeSourceDBValidator dbValidator = gear.getValidator(prefix);

    // Database Name
    final String dbName = dbValidator.getDbUniqueName();

    logger.debug("validating database unique name ["+prefix+"]");
    // Without a unique name, the target home lookup and later steps cannot proceed, so the entry
    // is rejected immediately.
    if (dbName.equals("N/A")) {
      logger.error(lang.entxt("UCM_37",prefix));
      errors.add(lang.txt("UCM_37",prefix));
      return;
    }

    // Target Home Details
    UpgradeSourceDBValidator dbValidatorTargetCDB = null;
    // Resolves details of the target Oracle home. No target CDB validator is supplied here because
    // the variable is still null. The result supplies the ORACLE_BASE for the default log
    // directory and the base config and home values used for the read-only check.
    final OHDetails targetHomeDetails = new OracleHomeValidator(targetHome, dbName, dbValidatorTargetCDB, logger).runAllUtilities();

    // Logs Directory
    String logsDirectory;
    logger.debug("validating DB logs directory ["+prefix+"]");
    // With no log_dir for this entry, the global log base is used if one is set; otherwise the
    // path is built under the target ORACLE_BASE, e.g. /u01/app/oracle becomes
    // /u01/app/oracle/cfgtoollogs/autoupgrade.
    if (rawLogsDirectory.equals("N/A")) {
      if (gear.isGlobalLogDirSet()) {
        logsDirectory = gear.getGlobalLogsBase();
      } else {
        logsDirectory = String.join(
            Constants.FILE_SEP,
            targetHomeDetails.getOraBase(),"cfgtoollogs","autoupgrade"
        );
      }
    } else {
      // An explicit log_dir must pass the directory check before it is used; a failure adds UCM_27
      // and stops.
      if (!UpgradeUtilities.validateLogDirectory(rawLogsDirectory,"log_dir", logger)) {
        logger.error(lang.entxt("UCM_27","log_dir",prefix));
        errors.add(lang.txt("UCM_27","log_dir",prefix));
        return;
      }
      logsDirectory = rawLogsDirectory;
    }
    
    // progressWritingInterval
    String progressWritingIntervalVal = UpgradeConfigParameters.progressWritingInterval.getGlobalValue();
    try {
      // The global interval must be an integer from 10 to 600 inclusive: 10 and 600 pass, while 9
      // or 601 throw. This throws rather than adding to errors, so the whole configuration fails,
      // not just this entry.
      int intVal = Integer.parseInt(progressWritingIntervalVal);
      if (intVal < 10 || intVal > 600) {
        throw new ConfigurationError(
            lang.txt(
                "UCM_18", 
                UpgradeConfigParameters.progressWritingInterval.getName(),
                UpgradeConfigParameters.progressWritingInterval.getGlobalValue()
            )
        );
      }
    } catch(NumberFormatException nfe) {
      // A non-numeric value such as "abc" throws the same UCM_18 error as an out-of-range one.
      throw new ConfigurationError(
          lang.txt(
              "UCM_18", 
              UpgradeConfigParameters.progressWritingInterval.getName(),
              UpgradeConfigParameters.progressWritingInterval.getGlobalValue()
          )
      );
    }
    
    // rawPatchInUpgradeMode
    logger.debug("validating patching in upgrade mode [" + prefix + "]");
    // Normalizes the patch-in-upgrade-mode yes/no value; the result goes to the builder unchanged.
    String patchInUpgradeMode = ucv.validateYesNoValue(
        UpgradeConfigParameters.patchInUpgradeMode.getLocalKey(prefix), 
        rawPatchInUpgradeMode
    );

    // keystore
    gear.getKeyStore().ifPresent(keyStore -> {
      try {
        final Path logsDirectoryPath = Paths.get(logsDirectory);
        if (Utilities.isSubDirOrSame(keyStore, logsDirectoryPath)) {
          throw new ConfigurationError(
              lang.txt(
                  "GC_KEYSTORE_SUBDIR",
                  BootSettings.utilityName.get(), keyStore, logsDirectory
                  ));
        }  
      } catch (IOException e) {
        throw new ConfigurationError(
            lang.txt(
                "GC_KEYSTORE_SUBDIR_FAILED",
                BootSettings.utilityName.get(), keyStore, logsDirectory
                ));
      }
    });


    // Target ORACLE_BASE
    final String targetBase = gear.getOracleBaseOrElse(prefix, UpgradeConfigParameters.targetBase);
    
    logger.debug("validating target ORACLE_BASE directory ["+prefix+"]");
    // The resolved target ORACLE_BASE must be a valid directory; a failure adds UCM_27 naming
    // target_base.
    if(!UpgradeUtilities.validateDirectory(targetBase,"target_base", logger)) {
      logger.error(lang.entxt("UCM_27","target_base",prefix));
      errors.add(lang.txt("UCM_27","target_base",prefix));
      return;
    }

    // Database Edition
    logger.debug("Getting Database Edition ["+prefix+"]");
    // A null edition means the query failed. A non-null edition is then checked by
    // isValidateEdition, which adds its own messages to errors, so a false result just returns.
    final DbEdition dbEdition = dbValidator.getDbEdition(version);
    if( dbEdition == null) {
      logger.error(lang.entxt("EDITION_QUERY_ERR",prefix));
      errors.add(lang.txt("EDITION_QUERY_ERR",prefix));
      return;
    }
    else {
      if(!UpgradeConfigValidator.isValidateEdition(dbEdition, logger, prefix, errors))
        return;
    }
    
    // Database Compatible
    logger.debug("finding database compatible ["+prefix+"]");
    // A null compatible value means it could not be read; the entry stops with UCM_23.
    String compatible = dbValidator.findDBCompatible();
    if (compatible == null) {
      logger.error(lang.entxt("UCM_23",prefix));
      errors.add(lang.txt("UCM_23",prefix));
      return;
    }

    // Trace Directory Path
    logger.debug("finding trace directory path ["+prefix+"]");
    String traceDir = dbValidator.findTraceDir();
    // A missing trace directory only warns; "N/A" is still passed to the builder.
    if(traceDir.equals("N/A")) {
      logger.warnBoth("UCM_56",prefix);
    }

    // Database Instance Name
    logger.debug("finding instance name ["+prefix+"]");
    // A null instance name stops the entry with UCM_25.
    final String instanceName = dbValidator.findInstanceName();
    if(instanceName == null) {
      logger.error(lang.entxt("UCM_25",prefix));
      errors.add(lang.txt("UCM_25",prefix));
      return;
    }    

    // Target Version
    logger.debug("determining target version ["+prefix+"]");
    // The target version is resolved from the raw parameter, the target home details and the SID.
    // A null or "N/A" result skips everything below and goes to the else branch at the end.
    final String targetVersion = ucv.findTargetVersion(rawTargetVersion,targetHomeDetails,oracleSid);
    if (targetVersion != null && !targetVersion.equals("N/A")) {

      logger.debug("validating target version ["+prefix+"]");
      // The resolved version is checked again against the SID before use.
      if(!ucv.validateTargetVersion(targetVersion,oracleSid)) {
        logger.errorBoth("UCM_18","target_version",prefix);
        errors.add(lang.txt("UCM_18","target_version",prefix));
        return;
      }

      // A version that fails validateTargetVersionLowerThan18 is rejected with UCM_94.
      if (!ucv.validateTargetVersionLowerThan18(targetVersion)) {
        logger.errorBoth("UCM_94");
        errors.add(lang.txt("UCM_94"));
        return;
      }

      // Reports when the resolved version differs from the trimmed raw value; e.g. raw "N/A"
      // resolved to "19" is logged as a change from N/A to 19.
      if (!rawTargetVersion.trim().equals(targetVersion)) {
        logger.infoBoth("CONFIG_PARAMETER_CHANGE","target_version",rawTargetVersion,targetVersion);
      }

      // Catctl Options
      logger.debug("validating catctl options ["+prefix+"]");
      // validateCatctlOptions fills this map as an out-parameter, and the map goes to the builder
      // as catctlOptions.
      Map<CatctlValidArgs, String> catctlOptionsMap = new HashMap<>();
      if (!ucv.validateCatctlOptions(catctlOptions, catctlOptionsMap, logger, targetVersion)) {
        logger.error(lang.entxt("UCM_18","catctl_options",prefix));
        errors.add(lang.txt("UCM_18","catctl_options",prefix));
        return;
      }


      // target_oracle_base_config
      final String targetOracleBaseConfig = targetHomeDetails.getOraBaseConfig();
      final String targetOracleHomeReadOnly = targetHomeDetails.getOraBaseHome();
      // The home counts as read-only whenever the ORACLE_BASE_CONFIG path differs from
      // target_home.
      final boolean isTargetOracleHomeReadOnly = !targetOracleBaseConfig.equals(targetHome);
      // An unresolved read-only home path stops the entry with UCM_32.
      if (targetOracleHomeReadOnly.equals("N/A")) {
        logger.error(lang.entxt("UCM_32",prefix));
        errors.add(lang.txt("UCM_32",prefix));
        return;
      }

      // Tune setting
      logger.debug("validating tune_setting run flag ["+prefix+"]");
      // Parses the raw tune_setting string into a map. validateTuneSetting reports problems
      // through errors itself, so a false result just returns.
      Map<TuneSetting, String> tuneSetting = TuneSettingsParser.newInstance(rawTuneSetting).mapTuneSettings();
      if(!ucv.validateTuneSetting(tuneSetting,pdbs,prefix,errors))
        return;
      // An unresolved ORACLE_BASE_CONFIG is only checked after tune settings, so a bad tune
      // setting is reported first.
      if (targetOracleBaseConfig.equals("N/A")) {
        logger.error(lang.entxt("UCM_33",prefix));
        errors.add(lang.txt("UCM_33",prefix));
        return;
      }
      // The work option is chosen from source CDB status, whether a target CDB is set, both
      // versions, clones, tune settings, target home and deploy mode. It later decides PDB
      // pruning, patching and which PDB configurable is created.
      WorkOption option = UpgradeConfigUtils.deriveDeployOption(
          isCDB,
          !targetCdb.equals("N/A"),
          version,
          targetVersion,
          clonedDbs,
          tuneSetting,  
          "N/A",
          targetHome,
          deployMode
      );
      
      // A proactive-fixups tune setting is rejected unless the chosen work option supports
      // proactive fixups.
      if (!option.isProactiveFixups() && tuneSetting.containsKey(TuneSetting.PROACTIVE_FIXUPS)) {
        logger.error(lang.entxt("UCM_97",prefix,option));
        errors.add(lang.txt("UCM_97",prefix,option));
        return;
      }
      
      // The CDB root is included only for a CDB on the normal work option when the gear does not
      // exclude it from preupgrade.
      boolean includeCDBRoot = (
          isCDB 
          && option == WorkOption.normal
          && !gear.isPreupgradeExcludeCDBROOT()
      );
      
      // For PDB upgrades the list is pruned in place. PDB$SEED is dropped, and containers the
      // validator reports as not upgradable are removed and logged. If nothing is left, the entry
      // fails with UCM_86. The pruned list feeds the patching check and createConfigurable.
      if (option.isPdbUpgrade()) {
        pdbs.removeIf(pdb -> pdb.getName().equals("PDB$SEED"));
        List<Container> containers = dbValidator.validateContainersAreUpgradable(pdbs, prefix);
        if (!containers.isEmpty()) {
          pdbs.removeAll(containers);
          List<String> list = containers.stream().map(Container::getName).collect(Collectors.toList());
          logger.info(lang.entxt("UCM_90", list, prefix));
        }
        if (pdbs.isEmpty()) {
          logger.error(lang.entxt("UCM_86",prefix));
          errors.add(lang.txt("UCM_86",prefix));
          return;          
        }
      }
      


      logger.debug("validating start time ["+prefix+"]");
      // Start time, checklist and custom environment failures each add UCM_18 or UCM_29 naming the
      // bad parameter.
      if(!ucv.validateStartTime(startTime)) {
        logger.error(lang.entxt("UCM_18","start_time",prefix));
        errors.add(lang.txt("UCM_18","start_time",prefix));
        return;
      }

      logger.debug("validating checklist file ["+prefix+"]");
      if(!ucv.validateCheckListFile(checklist)) {
        logger.error(lang.entxt("UCM_18","checklist",prefix));
        errors.add(lang.txt("UCM_18","checklist",prefix));
        return;
      }

      logger.debug("validating utlrp run flag ["+prefix+"]");
      // The utlrp, replay and dictionary-stats yes/no values become run flags for post_recompile,
      // the replay option and post_dictionary.
      String runUtlrp = ucv.validateYesNoValue(UpgradeConfigParameters.runUtlrp.getLocalKey(prefix),rawRunUtlrp);

      logger.debug("validating Replay flag ["+prefix+"]");
      String runReplay = ucv.validateYesNoValue(UpgradeConfigParameters.replay.getLocalKey(prefix),rawReplay);

      logger.debug("validating dictionary_stats_after flag ["+prefix+"]");
      String runDictAfter = ucv.validateYesNoValue(UpgradeConfigParameters.dictionaryStatsAfter.getLocalKey(prefix),
          UpgradeConfigParameters.dictionaryStatsAfter.getValue(prefix));
      
      logger.debug("Datapatch validation ["+prefix+"]");
      String runRu;      
      // For PDB upgrades, datapatch depends on the PDBs; an empty Optional means the query failed
      // and stops with UCM_98.
      if (option.isPdbUpgrade()) {
        Optional<Boolean> isPdbUpgradePatch = dbValidator.isPDBUpgradePatching(pdbs, version);
        if (!isPdbUpgradePatch.isPresent()) {
          logger.error(lang.entxt("UCM_98",prefix));
          errors.add(lang.txt("UCM_98",prefix));
          return;
        }
        runRu = isPdbUpgradePatch.get() ? "YES" : "NO";
      } else {
         // isRuPatching can add to errors while returning false. The size check separates "no RU
         // patching" from "check failed"; a true result skips it.
         if (ucv.isRuPatching(version, targetVersion, gear, errors, prefix, clonedDbs, tuneSetting, isCDB)) {
           runRu = "YES";
         } else {
           runRu = "NO";
           if (errors.size()>0) {
             return;
           }
         }
      }
     
      logger.debug("validating time zone upgrade run flag ["+prefix+"]");
      String timeZoneUpg;
      // When timezone_upg is unset, it defaults to the opposite of runRu: runRu "YES" gives "NO"
      // and runRu "NO" gives "YES". An explicit value overrides this.
      if(rawTimezoneUpg.equals("N/A")) {
        timeZoneUpg = runRu.equals("YES") ? "NO" : "YES";
      } else {
        timeZoneUpg = ucv.validateYesNoValue(UpgradeConfigParameters.timezoneUpg.getLocalKey(prefix),rawTimezoneUpg);
      }
      
      logger.debug("validating custom environment ["+prefix+"]");
      if(!ucv.validateCustomEnv(customEnv)) {
        logger.error(lang.entxt("UCM_29",prefix));
        errors.add(lang.txt("UCM_29",prefix));
        return;
      }
      
      logger.debug("validating enable_local_undo flag ["+prefix+"]");
      final String enableLocalUndo; 
      // Setting enable_local_undo locally for a non-CDB is an error. A non-CDB whose inherited
      // value is YES only logs UCM_48 and is forced to "NO".
      if(UpgradeConfigParameters.enableLocalUndo.isDefinedLocally(prefix) && !isCDB) {
        logger.error(lang.entxt("UCM_47",prefix));
        errors.add(lang.txt("UCM_47",prefix));
        return;
      } else {
        String enableLocalUndoConfig = ucv.validateYesNoValue(
            UpgradeConfigParameters.enableLocalUndo.getLocalKey(prefix), 
            rawEnableLocalUndo);
        if (isCDB) {
          enableLocalUndo = enableLocalUndoConfig; // as selected by user
        } else {
          if(enableLocalUndoConfig.toUpperCase(Locale.ENGLISH).equals("YES")) {
            logger.info(lang.entxt("UCM_48",oracleSid), lang.txt("UCM_48",oracleSid));
          }
          enableLocalUndo = "NO"; // Non-CDBs cannot have local undo enabled
        }
      }
      
      // Builds source cluster details from srvctl output for the target home and source version.
      SrvctlScannable srvctlConfig = new SrvctlConfig(logger, targetHome, version, dbValidator);
      RACPojo racPojo = new ClusterDetails(logger, srvctlConfig, dbValidator).buildPojo();
      
      RACPojo targetClusterInfo;
      // Target cluster details are built from the target CDB with the target version only when the
      // source is not standalone and a target CDB is set; otherwise a default built from the SID
      // and upgrade node is used.
      if ((racPojo.getDbType() != DBType.STANDALONE) && !targetCdb.equals("N/A")) {
          DBValidable targetCDBV = new TargetCDBValidator(targetCdb, targetHome, gear, prefix, logger);
          SrvctlScannable targetSrvctlConfig = new SrvctlConfig(logger, targetHome, targetVersion, targetCDBV);
          targetClusterInfo = new ClusterDetails(logger, targetSrvctlConfig, targetCDBV).buildPojo();
      } else {
          targetClusterInfo = RACPojo.getDefaultInstance(oracleSid, upgradeNode);
      }

      
      boolean isClusterwareResource = racPojo.isClusterwareResource();
      // The clusterware flag and instance number are needed only by the non-CDB-to-PDB
      // configurable.
      String instanceNumber = dbValidator.findInstanceNumber();
      
      // PDB Handling
      
      PDBConfigurable pdbConfigurable = createConfigurable(
          prefix, pdbs, logger, ucv, 
          oracleSid, dbName, option, gear, 
          isClusterwareResource, instanceNumber
      );
      
      // Configurables write failures into the shared errors list instead of returning them, hence
      // the size check right after.
      Map<Container, PDBOptions> pdbOptions = pdbConfigurable.execute();
      if (errors.size()>0) {
        return;
      }
      
      // A null network file option means the value was not accepted; the entry stops with UCM_57.
      NetworkFileOption networkFileOption = ucv.validateNetworkFileOption(UpgradeConfigParameters.manageNetworkFiles.getValue(prefix));
      if (networkFileOption == null) {
        logger.error(lang.entxt("UCM_57",prefix));
        errors.add(lang.txt("UCM_57",prefix));
        return;
      }
      
      logger.debug("validating ignore errors ["+prefix+"]");
      // Syntax: numeric or alphanumeric_with_dash separated by comma without spaces
      if (!ignoreErrors.equals("N/A")) {
        // The whole value must match: characters from letters, digits, $, -, : and >, with single
        // optional commas between them and at least two characters. "ORA-00942,ORA-01031" passes,
        // while values with spaces, a leading or trailing comma, or ",," throw.
        String patternRegEx = "([a-zA-Z0-9$\\-:>]+(,?[a-zA-Z0-9$\\-:>])+)";
        final Pattern pattern = Pattern.compile(patternRegEx);
        if (!pattern.matcher(ignoreErrors).matches()) {
          logger.errorBoth("UCM_82",ignoreErrors);
          throw new ConfigurationError(lang.txt("UCM_82",ignoreErrors));
        }
        
      }
      
      // run_dictionary_health
      logger.debug("validating run dictionary_health ["+prefix+"]");
      String runHcheck = UpgradeConfigParameters.runDictionaryHealth.getValue(prefix);
      // A null option is accepted only when run_dictionary_health is unset ("N/A"); the null is
      // then stored on the builder.
      HcheckOption hcheckOption = ucv.validateHcheckOption(runHcheck);
      if (hcheckOption == null && !runHcheck.equals("N/A")) {
        logger.error(lang.entxt("UCM_83",runHcheck,prefix));
        errors.add(lang.txt("UCM_83",runHcheck,prefix));
        return;
      }
      
      // terminate blocking sessions
      logger.debug("validating datapatch_terminate_blocking_sessions flag ["+prefix+"]");
      final String terminateBlockingSessions = ucv.validateYesNoValue(
          UpgradeConfigParameters.terminateBlockingSessions.getLocalKey(prefix), 
          rawTerminateBlockingSessions);
      
      // Validate raise_compatible
      final Optional<String> raiseCompatible =
          ucv.validateRaiseCompatibleVersion(
              UpgradeConfigParameters.raiseCompatible.getLocalKey(prefix),
              rawRaiseCompatible,
              targetVersion);
      
      // CPU Count
      logger.debug("finding CPU Info ["+prefix+"]");
      // A null CPU result stops the entry with UCM_65, and an empty role with UCM_67.
      final DbCpu cpuInfo = dbValidator.findCpuInfo();
      if (cpuInfo == null) {
        logger.error(lang.entxt("UCM_65",prefix));
        errors.add(lang.txt("UCM_65",prefix));
        return;
      }
      Optional<DatabaseRole> dbRoleO = dbValidator.findDbRole();
      if (!dbRoleO.isPresent()) {
        logger.error(lang.entxt("UCM_67",prefix));
        errors.add(lang.txt("UCM_67",prefix));
        return;          
      }
      DatabaseRole dbRole = dbRoleO.get();
      boolean isPhysicalStandbyOrFarSync = dbRole == DatabaseRole.PHYSICAL_STANDBY || dbRole == DatabaseRole.FAR_SYNC;
      // A physical standby or far sync database is allowed only in ANALYZE deploy mode; any other
      // mode fails with UCM_68.
      if (isPhysicalStandbyOrFarSync && deployMode != DeployMode.ANALYZE) {
          logger.error(lang.entxt("UCM_68", deployMode.userDeployMode(), dbRole));
          errors.add(lang.txt("UCM_68", deployMode.userDeployMode(), dbRole));
          return;
      }

      String rawSkipTdeKeyImport = UpgradeConfigParameters.skipTdeKeyImport.getValue(prefix);
      // Normalizes the skip TDE key import yes/no value; the builder receives it together with the
      // logger.
      String skipTdeKeyImport = ucv.validateYesNoValue(
              UpgradeConfigParameters.skipTdeKeyImport.getLocalKey(prefix),
              rawSkipTdeKeyImport
      );
      
      // Create Upgrade Config
      logger.debug("creating UpgradeConfig object for ["+prefix+"]" );
      // Builds the entry in one chain. cloneOptions runs executeClones on the configurable during
      // the chain, and an empty raise_compatible result becomes "NO". matchSourceValuesToTarget
      // runs after all the setters before it, and terminate-blocking-sessions is set last.
      builder
          .setLogger(logger)
          .pdbOptions(pdbOptions)
          .cloneOptions(pdbConfigurable.executeClones())
          .includeCDBRoot(includeCDBRoot)
          .workOption(option)
          .prefix(prefix)
          .dbName(dbName)
          .compatible(compatible)
          .cpuCount(cpuInfo)
          .traceDir(traceDir)
          .startTime(startTime)
          .targetHome(targetHome)
          .targetBase(targetBase)
          .logDir(logsDirectory)
          .upgradeNode(upgradeNode)
          .targetLdapAdminDir(targetLdapAdminDir)
          .localDelDuringUpgradePFiles(delDuringUpgradePfile)
          .localAddDuringUpgradePFiles(addDuringUpgradePfile)
          .localDelAfterUpgradePFiles(delAfterUpgradePfile)
          .localAddAfterUpgradePFiles(addAfterUpgradePfile)
          .globalDelDuringUpgradePFiles(UpgradeConfigParameters.delDuringUpg.getGlobalValue())
          .globalAddDuringUpgradePFiles(UpgradeConfigParameters.addDuringUpg.getGlobalValue())
          .globalDelAfterUpgradePFiles(UpgradeConfigParameters.delAfterUpg.getGlobalValue())
          .globalAddAfterUpgradePFiles(UpgradeConfigParameters.addAfterUpg.getGlobalValue())
          .setGlobalUpgradeXML(UpgradeConfigParameters.upgradeXML.getGlobalValue())
          .checkListFile(checklist)
          .addRunCheck(post_recompile.class, runUtlrp)
          .addRunCheck(old_time_zones_exist.class, timeZoneUpg)
          .addRunCheck(post_dictionary.class, runDictAfter)
          .runRu(runRu)
          .tuneSetting(tuneSetting)
          .targetVersion(targetVersion)
          .instanceName(instanceName)
          .customEnv(customEnv)
          .isPatchingInUpgradeMode(patchInUpgradeMode)
          .isRaiseCompatible(raiseCompatible.orElse("NO"))
          .dbEdition(dbEdition)
          .targetCdb(targetCdb)
          .isTargetOHReadOnly(isTargetOracleHomeReadOnly)
          .targetOHReadOnly(targetOracleHomeReadOnly)
          .targetOracleBaseConfig(targetOracleBaseConfig)
          .enableLocalUndo(enableLocalUndo)
          .setClassicPreupgrade(gear.getPreupgrade() != null)
          .catctlOptions(catctlOptionsMap)
          .isReplay(runReplay)
          .racPojo(racPojo)
          .targetClusterInfo(targetClusterInfo)
          .setNetworkFileOption(networkFileOption)
          .ignoreErrors(ignoreErrors)
          .hcheckOption(hcheckOption)
          .dbRole(dbRole)
          .targetTnsAdminDir(targetTnsAdminDir)
          .matchSourceValuesToTarget()
          .skipTdeKeyImport(skipTdeKeyImport, logger)
          .isTerminateBlockingSessions(terminateBlockingSessions);
    } else {
      // Reached when no usable target version was found; both messages are logged and recorded,
      // and the builder stays unfilled.
      logger.errorBoth("UCV_TARGET_VERSION_ERR",oracleSid);
      logger.errorBoth("UCV_TARGET_VERSION_ERR_DETAILS",oracleSid);
      errors.add(lang.txt("UCV_TARGET_VERSION_ERR",oracleSid));
      errors.add(lang.txt("UCV_TARGET_VERSION_ERR_DETAILS"));
      return;
    }
  }

  /**
   * True only while no message has been recorded by craft or by any helper sharing the list.
   */
  @Override
  public boolean isValid() {
    return errors.size() == 0;
  }

  /**
   * Returns the same list that craft and its helpers add to.
   */
  @Override
  public List<String> errors() {
    return errors;
  }
  
  /**
   * Chooses the PDB handler for the work option. The non-CDB-to-PDB and PDB-upgrade handlers
   * receive the shared errors list.
   */
  private PDBConfigurable createConfigurable(
      String prefix, List<Container> pdbs, UpgLogger logger, UpgradeConfigValidator ucv,
      String oracleSid, String dbName, WorkOption option,
      UpgradeSettingsGear gear, boolean isClusterwareResource, String instanceNumber
      ) {
    switch (option) {
    case noncdb2pdb:
      return new Non2PDB(
          prefix, pdbs, logger, ucv, oracleSid, errors, gear, isClusterwareResource, instanceNumber
          );
    case pdbUpgrade:
      return new Non2PDBUpg(
          prefix, pdbs, logger, errors, gear
          );
    // Every other work option uses StandardProcessor, which receives none of the entry data.
    default:
      return new StandardProcessor();
    }

  }
  
}
