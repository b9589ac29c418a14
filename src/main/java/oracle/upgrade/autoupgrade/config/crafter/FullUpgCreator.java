/*
 * Turns one database entry of the upgrade configuration, named by its prefix, into a filled
 * UpgradeConfigBuilder. craft reads each raw parameter for that prefix and probes the source
 * database, the target CDB and both Oracle homes through validators. It checks the values in a
 * fixed order and writes every result onto the builder in one final chain. Most problems add a
 * localized message to the shared errors list and return at once; a few throw ConfigurationError
 * and abort the run. isValid and errors expose that list, and the protected helpers hold the Data
 * Guard role and parameter rules.
 */
package oracle.upgrade.autoupgrade.config.crafter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commons.config.CommonConfigParameters;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CLU100;
import oracle.commons.utils.errors.IO102;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.config.OHDetails;
import oracle.commonx.config.OracleHomeValidator;
import oracle.commonx.config.rac.ClusterDetails;
import oracle.commonx.config.rac.SrvctlConfig;
import oracle.commonx.config.rac.SrvctlScannable;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.UserAction;
import oracle.commonx.pojos.pojos.DatabaseRole;
import oracle.commonx.pojos.pojos.DbCpu;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.commonx.pojos.pojos.PatchRecord;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.ConfigParameter;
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
import oracle.upgrade.autoupgrade.config.pdbs.PDBConfigurable;
import oracle.upgrade.autoupgrade.config.pdbs.StandardProcessor;
import oracle.upgrade.autoupgrade.config.pdbs.UnplugPlugger;
import oracle.upgrade.autoupgrade.config.pdbs.UnplugRelocate;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.HcheckOption;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.autoupgrade.utils.pojos.RacRollingOptions;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.dbinspector.checks.dictionary_stats;
import oracle.upgrade.commons.dbinspector.checks.old_time_zones_exist;
import oracle.upgrade.commons.dbinspector.checks.post_dictionary;
import oracle.upgrade.commons.dbinspector.checks.post_recompile;
import oracle.upgrade.commons.dbinspector.checks.pre_fixed_objects;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.CatctlValidArgs;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.TuneSetting;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * FullUpgCreator
 * 
 * Crafter to build a full upgrade config object based on the values
 * set in the config file.
 *
 */
public class FullUpgCreator implements Crafteable {

    /**
     * Holds a localized message for each problem craft finds. The same list is passed into
     * UnplugPlugger, Non2PDB and several UpgradeConfigValidator calls, so messages they add land
     * here too. Nothing in this class clears it, so one instance keeps the errors of every craft
     * call made on it.
     */
    private final List<String> errors = new ArrayList<>();
    /**
     * Each reported message is looked up twice: entxt for the logger line and txt for the entry
     * added to errors.
     */
    private final Language lang = Language.getInstance();

    /**
     * Validates the entry named by prefix and fills the builder. The builder must already carry
     * the SID, source home, PDB list, source version, CDB flag and cloned databases, because they
     * are read first. A collected problem makes the method return before the final builder chain,
     * with isValid turning false, so callers must check isValid before using the builder. Some
     * failures throw ConfigurationError instead.
     */
    @Override
    public void craft(String prefix,
            UpgradeConfigBuilder builder,
            UpgradeSettingsGear gear) {
        UpgLogger logger = gear.getLogger();

        logger.debug(this.getClass().getName());
        DeployMode deployMode = gear.getDeployMode();
        // One validator instance serves every value check for this entry and reports through the
        // gear's logger.
        UpgradeConfigValidator ucv = new UpgradeConfigValidator(logger);
        logger.info(lang.entxt("UCM_4", prefix));
        logger.debug("dbEntry " + prefix);

        // gather input
        String oracleSid = builder.getSid();
        String sourceHome = builder.getSourceHome();
        List<Container> pdbs = builder.getPdbList();
        String version = builder.getDbVersion();
        boolean isCDB = builder.isCdb();

        String tnsAdmin = builder.getSourceTnsAdminDir();

        String ldapAdmin = builder.getSourceLdapAdminDir();

        List<ClonedDB> clonedDbs = builder.getClonedDBs();
        // Source home details are checked unless the entry has cloned databases, the mode is
        // deploy and the source home path is absent on this host. Example: cloned databases
        // present, DEPLOY and no source home give false. That skips the source base directory
        // check, the source ORACLE_BASE_CONFIG and base home checks, and the shared file system
        // probe for the source.
        boolean checkSourceHomeDetails = clonedDbs.isEmpty()
                || !deployMode.isDeploy()
                || Files.exists(Paths.get(sourceHome));

        // read config parameters
        String startTime = UpgradeConfigParameters.startTime.getValue(prefix);
        // Each getValue call resolves the parameter for this prefix; throughout the method the
        // literal N/A marks a parameter that was not set, and later checks compare against it.
        String checklist = UpgradeConfigParameters.checkList.getValue(prefix);
        String parallelStatsDegree = UpgradeConfigParameters.parallelStatsDegree.getValue(prefix);
        String upgradeNode = UpgradeConfigParameters.upgradeNode.getValue(prefix);

        String targetTnsAdminDir = UpgradeConfigParameters.targetTnsAdminDir.getValue(prefix); // TNS_ADMIN

        String targetLdapAdminDir = UpgradeConfigParameters.targetLdapAdminDir.getValue(prefix); // LDAP_ADMIN

        String rawRunUtlrp = UpgradeConfigParameters.runUtlrp.getValue(prefix);
        String rawTuneSetting = UpgradeConfigParameters.tune_setting.getValue(prefix);
        String rawTimezoneUpg = UpgradeConfigParameters.timezoneUpg.getValue(prefix);
        String delDuringUpgradePfile = UpgradeConfigParameters.delDuringUpg.getValue(prefix);
        String addDuringUpgradePfile = UpgradeConfigParameters.addDuringUpg.getValue(prefix);
        String delAfterUpgradePfile = UpgradeConfigParameters.delAfterUpg.getValue(prefix);
        String addAfterUpgradePfile = UpgradeConfigParameters.addAfterUpg.getValue(prefix);
        String rawBeforeAction = UpgradeConfigParameters.beforeAction.getValue(prefix);
        String rawAfterAction = UpgradeConfigParameters.afterAction.getValue(prefix);
        String rawRevertBeforeAction = UpgradeConfigParameters.revertBeforeAction.getValue(prefix);
        String rawRevertAfterAction = UpgradeConfigParameters.revertAfterAction.getValue(prefix);
        String customEnv = UpgradeConfigParameters.env.getValue(prefix);
        String targetCdb = UpgradeConfigParameters.targetCdb.getValue(prefix);
        String rawEnableLocalUndo = UpgradeConfigParameters.enableLocalUndo.getValue(prefix);
        String rawDisableRacServices = UpgradeConfigParameters.removeRac.getValue(prefix);
        String ignoreErrors = UpgradeConfigParameters.ignoreErrors.getValue(prefix);

        String rawLogsDirectory = UpgradeConfigParameters.logsDirectory.getValue(prefix);
        String targetHome = UpgradeConfigParameters.targetHome.getValue(prefix);

        String rawTargetVersion = UpgradeConfigParameters.targetVersion.getValue(prefix);
        String rawRemoveUnderParam = UpgradeConfigParameters.removeUnderscoreParameters.getValue(prefix);
        String rawDropGRPAfterUpgrade = UpgradeConfigParameters.dropGRPAfterUpgrade.getValue(prefix);
        String rawRestoration = UpgradeConfigParameters.restoration.getValue(prefix);
        String rawReplay = UpgradeConfigParameters.replay.getValue(prefix);
        String rawPatchInUpgradeMode = UpgradeConfigParameters.patchInUpgradeMode.getValue(prefix);
        String rawRaiseCompatible = UpgradeConfigParameters.raiseCompatible.getValue(prefix);
        String rawDeferStandbyLogShipping = UpgradeConfigParameters.deferStandbyLogShipping.getValue(prefix);
        String rawStopRedoApply = UpgradeConfigParameters.stopRedoApply.getValue(prefix);
        String rawManageStandbysClause = UpgradeConfigParameters.manageStandbysClause.getValue(prefix);
        String catctlOptions = UpgradeConfigParameters.catctlOptions.getValue(prefix);
        String rawTargetIsRemote = UpgradeConfigParameters.targetIsRemote.getValue(prefix);
        String rawExportRmanBackup = UpgradeConfigParameters.exportRmanBackup.getValue(prefix);
        String createListener = UpgradeConfigParameters.createListener.getValue(prefix);

        String sourceDbLink = UpgradeConfigParameters.sourceDbLink.getValue(prefix);
        String rmanCatalogConnectString = UpgradeConfigParameters.rmanCatalogConnectString.getValue(prefix);

        String emcliPathString = UpgradeConfigParameters.emcliPath.getValue(prefix);
        String emTargetNameString = UpgradeConfigParameters.emTargetName.getValue(prefix);
        String emBlackoutSuffixString = UpgradeConfigParameters.emBlackoutSuffix.getValue(prefix);

        String rawWinCred = UpgradeConfigParameters.winCredentialPath.getValue(prefix);
        String rawDeleteWinCredFile = UpgradeConfigParameters.deleteWinCredentialFile.getValue(prefix);
        
        String dbLink4TargetCDBROOT = UpgradeConfigParameters.dbLink4TargetCDBROOT.getValue(prefix);
        
        String createOracleHome = UpgradeConfigParameters.createOracleHome.getValue(prefix);
        String folder           = UpgradeConfigParameters.folder.getValue(prefix);
        String patch            = UpgradeConfigParameters.patch.getValue(prefix);
        String download         = UpgradeConfigParameters.download.getValue(prefix);
        String targetEdition    = UpgradeConfigParameters.targetEdition.getValue(prefix);
        // The drain timeout comes from the common parameter set rather than the upgrade set;
        // validateDrainTimeout checks it later and it is stored unchanged.
        String drainTimeout = CommonConfigParameters.drainTimeOut.getValue(prefix);
        String rawTerminateBlockingSessions = UpgradeConfigParameters.terminateBlockingSessions.getValue(prefix);
        
        // The source validator for this prefix comes from the gear and supplies the database facts
        // used below: unique name, edition, compatible, instance name and number, patches, trace
        // directory, CPU, role and Data Guard state.
        UpgradeSourceDBValidator sourceDBValidator = gear.getValidator(prefix);
        String dbName = sourceDBValidator.getDbUniqueName();
        logger.debug("validating database unique name ["
                + prefix + "]");
        // When the unique name comes back as N/A nothing else can be resolved, so the entry stops
        // with UCM_37 before any home or directory is touched.
        if (dbName.equals("N/A")) {
            logger.error(lang.entxt("UCM_37", prefix));
            errors.add(lang.txt("UCM_37", prefix));
            return;
        }
        
        // Home creation is asked for either by the CREATE_HOME mode or by createOracleHome set to
        // YES, case ignored. It needs the target home, target version, target base and folder; any
        // one left as N/A throws UCM_100.
        if ( deployMode == DeployMode.CREATE_HOME || createOracleHome.equalsIgnoreCase( "YES" ) ) {
            if ( targetHome.equals("N/A") || rawTargetVersion.equals("N/A") || UpgradeConfigParameters.targetBase.getValue( prefix ).equals("N/A") || folder.equals("N/A") ) {
                throw new ConfigurationError( lang.txt( "UCM_100" ) );
            }
            // Missing target home and target base directories are created here.
            // Files.createDirectory makes only the last path element, so its parent must already
            // exist; any IOException is rethrown as a ConfigurationError carrying the IO102
            // message.
            if ( !Files.exists( Paths.get( targetHome ) ) ) {
                try { Files.createDirectory( Paths.get( targetHome ) ); }
                catch ( java.io.IOException e ) { throw new ConfigurationError( new IO102( e ).getLocalizedMessage() ); }
            }
            if ( !Files.exists( Paths.get( UpgradeConfigParameters.targetBase.getValue( prefix ) ) ) ) {
                try { Files.createDirectory( Paths.get( UpgradeConfigParameters.targetBase.getValue( prefix ) ) ); }
                catch ( java.io.IOException e ) { throw new ConfigurationError( new IO102( e ).getLocalizedMessage() ); }
            }
        }

        UpgradeSourceDBValidator dbValidatorTargetCDB;
        // A validator for the target CDB exists only when targetCdb is set. It uses the target
        // home, the target ORACLE_BASE as getOracleBaseOrElse resolves it, and the target TNS and
        // LDAP admin directories. Later code relies on it being non-null whenever targetCdb
        // differs from N/A.
        if (!targetCdb.equals("N/A")) {
            dbValidatorTargetCDB = new UpgradeSourceDBValidator(targetHome,
                    targetCdb,
                    gear.getOracleBaseOrElse(
                            prefix,
                            UpgradeConfigParameters.targetBase
                    ),
                    targetTnsAdminDir,
                    targetLdapAdminDir,
                    gear,
                    true,
                    null
            );
        } else {
            dbValidatorTargetCDB = null;
        }

        // oracle homes
        OHDetails sourceHomeDetails = new OracleHomeValidator(
                sourceHome,
                dbName,
                sourceDBValidator,
                logger).
                runAllUtilities();
        // Both homes are probed up front because their details are needed later. The source
        // ORACLE_BASE sets the default logs directory, and both ORACLE_BASE_CONFIG values drive
        // the read-only and shared file system checks. For the target this validator is null when
        // no target CDB is configured.
        OHDetails targetHomeDetails = new OracleHomeValidator(
                targetHome,
                dbName,
                dbValidatorTargetCDB,
                logger).
                runAllUtilities();
        
        boolean targetOnDG;
        // The target counts as standby only in deploy mode with a target CDB, by asking that CDB's
        // validator; every other case gives false.
        if (deployMode.isDeploy() && dbValidatorTargetCDB != null) {
            targetOnDG = dbValidatorTargetCDB.isStandby();
        } else {
            targetOnDG = false;
        }

        // validate source base directory
        String sourceBase = gear.getOracleBaseOrElse(
                        prefix,
                        UpgradeConfigParameters.sourceBase
        );
        logger.debug("validating source ORACLE_BASE directory [" + prefix + "]");
        // The source ORACLE_BASE must be a valid directory only when checkSourceHomeDetails holds;
        // a failure is collected as UCM_27 under the name source_base.
        if (checkSourceHomeDetails
                && !UpgradeUtilities.validateDirectory(
                        sourceBase,
                        "source_base",
                        logger)) {
            logger.error(lang.entxt("UCM_27", "source_base", prefix));
            errors.add(lang.txt("UCM_27", "source_base", prefix));
            return;
        }

        // validate logs directory
        String logsDirectory;
        logger.debug("validating DB logs directory ["
                + prefix + "]");
        // When log_dir is unset, a globally set log directory wins; otherwise the path is built
        // from the source ORACLE_BASE. Example: ORACLE_BASE /u01/app/oracle with a slash separator
        // gives /u01/app/oracle/cfgtoollogs/autoupgrade.
        if (rawLogsDirectory.equals("N/A")) {
            if (gear.isGlobalLogDirSet()) {
                logsDirectory = gear.getGlobalLogsBase();
            } else {
                logsDirectory = String.join(
                        Constants.FILE_SEP,
                        sourceHomeDetails.getOraBase(),
                        "cfgtoollogs",
                        "autoupgrade");
            }
        } else {
            // An explicit log_dir that fails validation throws instead of being collected, which
            // stops the whole configuration pass and not just this entry.
            if (!UpgradeUtilities.validateLogDirectory(rawLogsDirectory, "log_dir", logger)) {
                throw new ConfigurationError(lang.txt("UCM_27", "log_dir", prefix));
            }
            logsDirectory = rawLogsDirectory;
        }

        // check if progress writing interval value is numeric
        // and within a range of 10 to 600
        // if not throw a configuration error back
        String progressWritingIntervalVal = UpgradeConfigParameters.progressWritingInterval.getGlobalValue();
        // Worked cases: 30 passes; 5 or 601 throw UCM_18 from the range test; 30s throws the same
        // message through NumberFormatException. The value is global, so every entry repeats this
        // same check with the same outcome.
        try {
            int intVal = Integer.parseInt(progressWritingIntervalVal);
            if (intVal < 10
                    || intVal > 600) {
                throw new ConfigurationError(lang.txt("UCM_18",
                        UpgradeConfigParameters.progressWritingInterval.getName(),
                        UpgradeConfigParameters.progressWritingInterval.getGlobalValue()));
            }
        } catch (NumberFormatException nfe) {
            throw new ConfigurationError(lang.txt("UCM_18",
                    UpgradeConfigParameters.progressWritingInterval.getName(),
                    UpgradeConfigParameters.progressWritingInterval.getGlobalValue()));
        }

        // When a keystore is configured, it must be neither the logs directory nor any directory
        // below it. isSubDirOrSame answering true throws GC_KEYSTORE_SUBDIR, and an IOException
        // while comparing throws GC_KEYSTORE_SUBDIR_FAILED. The lambda can throw because
        // ConfigurationError is unchecked.
        gear.getKeyStore().ifPresent(keyStore -> {
            try {
                if (Utilities.isSubDirOrSame(keyStore, Paths.get(logsDirectory))) {
                    throw new ConfigurationError(lang.txt("GC_KEYSTORE_SUBDIR", BootSettings.utilityName.get(), keyStore, logsDirectory));
                }
            } catch (IOException ex) {
                throw new ConfigurationError(lang.txt("GC_KEYSTORE_SUBDIR_FAILED", BootSettings.utilityName.get(), keyStore, logsDirectory));
            }
        });

        // target base is required for deployment mode
        String targetBase = gear.getOracleBase(
                prefix, 
                UpgradeConfigParameters.targetBase).orElse("N/A");

        // In deploy mode an unresolved target base is collected as UCM_20, naming the orabase
        // utility in the target home and the global user log. Example: target home /u01/app/19 on
        // Linux names /u01/app/19/bin/orabase; on Windows .exe is appended.
        if (deployMode.isDeploy()) {
            if (targetBase.equals("N/A")) {
                String oraBaseUtil = String.join(
                        Constants.FILE_SEP,
                        targetHome,
                        "bin",
                        "orabase" + (Constants.IS_WINDOWS ? ".exe" : ""));
                String globalUserLog = String.join(
                    Constants.FILE_SEP,
                    gear.getLogsBase(),
                    "autoupgrade_user.log");
                    logger.error(lang.entxt("UCM_20", oraBaseUtil, prefix, globalUserLog));
                errors.add(lang.txt("UCM_20", oraBaseUtil, prefix, globalUserLog));
                return;
            }
            logger.debug("validating target ORACLE_BASE directory [" + prefix + "]");
            // A resolved target base that is not a valid directory throws UCM_27 rather than being
            // collected.
            if (!UpgradeUtilities.validateDirectory(targetBase, "target_base", logger)) {
                throw new ConfigurationError(lang.txt("UCM_27", "target_base", prefix));
            }
        }

        // validateYesNoValue turns each raw flag into the value stored on the builder and takes
        // the parameter's local key for its own reporting; later code compares the result with YES
        // or NO.
        String removeUnderParam = ucv.validateYesNoValue(
                UpgradeConfigParameters.removeUnderscoreParameters.getLocalKey(prefix),
                rawRemoveUnderParam);

        String dropGRPAfterUpgrade = ucv.validateYesNoValue(
                UpgradeConfigParameters.dropGRPAfterUpgrade.getLocalKey(prefix),
                rawDropGRPAfterUpgrade);

        String targetIsRemoteMode = ucv.validateYesNoValue(
                UpgradeConfigParameters.targetIsRemote.getLocalKey(prefix),
                rawTargetIsRemote);

        String exportRmanBackup = ucv.validateYesNoValue(
                UpgradeConfigParameters.exportRmanBackup.getLocalKey(prefix),
                rawExportRmanBackup);

        // createListener is checked only when set. validateCreateListener weighs it against the
        // target home, the targetIsRemote flag resolved just above (so that flag must come first)
        // and the source database link. A rejection is collected as UCM_38.
        if (!createListener.equals("N/A")) {
            logger.debug("validating create listener ["
                    + prefix + "]");
            if (!ucv.validateCreateListener(createListener,
                    targetHome,
                    targetIsRemoteMode,
                    sourceDbLink,
                    prefix)) {
                logger.error(lang.entxt("UCM_38",
                        UpgradeConfigParameters.createListener.getName(),
                        createListener,
                        prefix));
                errors.add(lang.txt("UCM_38",
                        UpgradeConfigParameters.createListener.getName(),
                        createListener,
                        prefix
                ));
                return;
            }
        }

        logger.debug("looking for before_upgrade action["
                + prefix + "]");
        // The four user actions follow the same pattern, and the first invalid one stops the entry
        // with UCM_18 naming its parameter, so at most one action error is reported per pass.
        UserAction beforeAction = ucv.validateAction(rawBeforeAction);
        if (!beforeAction.isValid()) {
            logger.error(lang.entxt("UCM_18",
                    UpgradeConfigParameters.beforeAction.getName(),
                    prefix));
            errors.add(lang.txt("UCM_18",
                    UpgradeConfigParameters.beforeAction.getName(),
                    prefix));
            return;
        }

        logger.debug("looking for after_upgrade action["
                + prefix + "]");
        UserAction afterAction = ucv.validateAction(rawAfterAction);
        if (!afterAction.isValid()) {
            logger.error(lang.entxt("UCM_18",
                    UpgradeConfigParameters.afterAction.getName(),
                    prefix));
            errors.add(lang.txt("UCM_18",
                    UpgradeConfigParameters.afterAction.getName(),
                    prefix));
            return;
        }

        logger.debug("looking for before_upgrade action["
                + prefix + "]");
        UserAction revertBeforeAction = ucv.validateAction(rawRevertBeforeAction);
        if (!revertBeforeAction.isValid()) {
            logger.error(lang.entxt("UCM_18",
                    UpgradeConfigParameters.revertBeforeAction.getName(),
                    prefix));
            errors.add(lang.txt("UCM_18",
                    UpgradeConfigParameters.revertBeforeAction.getName(),
                    prefix));
            return;
        }

        logger.debug("looking for after_upgrade action["
                + prefix + "]");
        UserAction revertAfterAction = ucv.validateAction(rawRevertAfterAction);
        if (!revertAfterAction.isValid()) {
            logger.error(lang.entxt("UCM_18",
                    UpgradeConfigParameters.revertAfterAction.getName(),
                    prefix));
            errors.add(lang.txt("UCM_18",
                    UpgradeConfigParameters.revertAfterAction.getName(),
                    prefix));
            return;
        }

        // find source db edition
        logger.debug("Getting Database Edition [" + prefix + "]");
        // The source edition is queried for the source version, and null means the query failed.
        // isValidateEdition adds its own message to errors when the edition is not accepted, which
        // is why its false result simply returns.
        DbEdition dbEdition = sourceDBValidator.getDbEdition(version);
        if (dbEdition == null) {
            logger.error(lang.entxt("EDITION_QUERY_ERR", prefix));
            errors.add(lang.txt("EDITION_QUERY_ERR", prefix));
            return;
        }

        // validate source db edition
        if (!UpgradeConfigValidator.isValidateEdition(dbEdition, logger, prefix, errors)) return;

        // find db compatible
        logger.debug("finding database compatible [" + prefix + "]");
        // Compatible and instance name are both required; null from either probe stops the entry
        // with UCM_23 or UCM_25.
        String compatible = sourceDBValidator.findDBCompatible();
        if (compatible == null) {
            logger.error(lang.entxt("UCM_23", prefix));
            errors.add(lang.txt("UCM_23", prefix));
            return;
        }

        // find instance name
        logger.debug("finding instance name [" + prefix + "]");
        String instanceName = sourceDBValidator.findInstanceName();
        if (instanceName == null) {
            logger.error(lang.entxt("UCM_25", prefix));
            errors.add(lang.txt("UCM_25", prefix));
            return;
        }

        // target version (resolve auto)
        logger.debug("determining target version [" + prefix + "]");
        // findTargetVersion resolves the raw target version against the target home details and
        // SID. A null or N/A result skips every remaining check and falls to the final else
        // branch, which records the UCV_TARGET_VERSION_ERR messages.
        String targetVersion = ucv.findTargetVersion(rawTargetVersion, targetHomeDetails, oracleSid);
        if (targetVersion != null
                && !targetVersion.equals("N/A")) {
            logger.debug("validating target version [" + prefix + "]");
            // A resolved version must pass validateTargetVersion and then
            // validateTargetVersionLowerThan18. When it differs from the trimmed raw text, the
            // change is only logged. Example: raw " 19 " resolved to 19 logs nothing.
            if (!ucv.validateTargetVersion(targetVersion, oracleSid)) {
                logger.errorBoth("UCM_18",
                        "target_version",
                        prefix);
                errors.add(lang.txt("UCM_18",
                        "target_version",
                        prefix));
                return;
            } else {
                if (!ucv.validateTargetVersionLowerThan18(
                        targetVersion)) {
                    logger.errorBoth("UCM_94");
                    errors.add(lang.txt("UCM_94"));
                    return;
                }
                if (!rawTargetVersion.trim().equals(targetVersion)) {
                    logger.infoBoth("CONFIG_PARAMETER_CHANGE",
                            "target_version",
                            rawTargetVersion,
                            targetVersion);
                    
                }
            }
            
            // raiseCompatible is validated against the target version. An empty Optional means no
            // compatible raise and is stored as NO on the builder. A present value conflicts with
            // dropGRPAfterUpgrade set to NO further down.
            Optional<String> raiseCompatible = ucv.validateRaiseCompatibleVersion(
                    UpgradeConfigParameters.raiseCompatible.getLocalKey(prefix), 
                    rawRaiseCompatible, targetVersion);
            
            // find out target edition
            if (!ucv.isWindowsADE() && deployMode.isDeploy()) {
                logger.debug("getting target database edition using ORACLE_BASE directory [" + prefix + "]");
                // The source and target editions are compared only in deploy mode and not under
                // isWindowsADE. An unset target_edition is discovered from the target home and
                // version, and a null result stops with UCM_87. A set value is upper-cased and
                // looked up, and any name getEdition does not recognize is treated as EE.
                final DbEdition dbTargetEdition;
                if (targetEdition.equals("N/A")) {
                    dbTargetEdition = ucv.findTargetEdition(targetHome, targetVersion);
                    if (dbTargetEdition == null || dbTargetEdition.equals("N/A")) {
                        logger.error(lang.entxt("UCM_87", "target_edition", prefix));
                        errors.add(lang.txt("UCM_87", "target_edition", prefix));
                        return;
                    }
                } else {
                    dbTargetEdition = DbEdition.getEdition(targetEdition.toUpperCase()).orElse(DbEdition.EE);
                }

                // validate source db edition based on target edition
                logger.debug("validating database source edition [" + dbEdition
                        + "] vs database target edition ["
                        + dbTargetEdition + "]");
                // validateSourceVSTargetEditions rejects a source and target edition pair that
                // cannot be combined; UCM_88 names the instance rather than the prefix.
                if (!ucv.validateSourceVSTargetEditions(dbEdition, dbTargetEdition)) {
                    logger.error(lang.entxt("UCM_88", instanceName));
                    errors.add(lang.txt("UCM_88", instanceName));
                    return;
                }
            }

            logger.debug("validating tune_setting run flag ["
                    + prefix + "]");
            // The tune settings are parsed into a map keyed by TuneSetting. The map is checked
            // against the PDB list, steers the work option derivation and the RU decision, and is
            // finally stored as it is.
            Map<TuneSetting, String> tuneSetting = TuneSettingsParser.newInstance(rawTuneSetting)
                    .mapTuneSettings();

            if (!ucv.validateTuneSetting(tuneSetting, pdbs, prefix, errors)) {
                return;
            }

            // get catctl options
            logger.debug("validating catctl options ["
                    + prefix + "]");
            // validateCatctlOptions fills catctlOptionsMap as a side effect, so the map is created
            // empty before the call and handed to the builder only after the call returns true.
            Map<CatctlValidArgs, String> catctlOptionsMap = new HashMap<>();
            if (!ucv.validateCatctlOptions(
                    catctlOptions,
                    catctlOptionsMap,
                    logger,
                    targetVersion)) {
                logger.error(lang.entxt("UCM_18", "catctl_options", prefix));
                errors.add(lang.txt("UCM_18", "catctl_options", prefix));
                return;
            }

            // derive deploy option
            WorkOption option = UpgradeConfigUtils.deriveDeployOption(
                    isCDB,
                    !targetCdb.equals("N/A"),
                    version,
                    targetVersion,
                    clonedDbs,
                    tuneSetting,
                    sourceHome,
                    targetHome,
                    deployMode);

            // The work option derived just above depends on CDB status, whether a target CDB is
            // set, both versions, the cloned databases, tune settings, both homes and the mode. A
            // PROACTIVE_FIXUPS tune setting is allowed only when that option supports proactive
            // fixups; otherwise UCM_97 names the option.
            if (!option.isProactiveFixups() && tuneSetting.containsKey(TuneSetting.PROACTIVE_FIXUPS)) {
                logger.error(lang.entxt("UCM_97", prefix, option));
                errors.add(lang.txt("UCM_97", prefix, option));
                return;
            }

            // The CDB root is included only for an in-place upgrade of a CDB, and only if the
            // global settings do not exclude it from preupgrade.
            boolean includeCDBRoot = isCDB
                    && option.isInPlaceUpgrade()
                    && !gear.isPreupgradeExcludeCDBROOT();

            // unplugPlug needs at least one PDB to move; an empty list stops the entry with
            // UCM_49.
            if (option == WorkOption.unplugPlug
                    && pdbs.size() == 0) {
                logger.error(lang.entxt("UCM_49", prefix));
                errors.add(lang.txt("UCM_49", prefix));
                return;
            }

            // target Oracle Base and Oracle Base Home
            String targetOracleBaseConfig = targetHomeDetails.getOraBaseConfig();
            String targetOracleHomeReadOnly = targetHomeDetails.getOraBaseHome();
            String sourceOracleBaseConfig = sourceHomeDetails.getOraBaseConfig();
            String sourceOracleHomeReadOnly = sourceHomeDetails.getOraBaseHome();
            
            // A home counts as read-only when its ORACLE_BASE_CONFIG differs from the home path.
            // Example: home /u01/app/19 with base config /u01/app/oracle gives true, and a base
            // config equal to /u01/app/19 gives false. An N/A base config also gives true; the
            // checks below stop on N/A where it matters.
            boolean isTargetOracleHomeReadOnly = !targetOracleBaseConfig.equals(targetHome);
            // source home
            boolean isSourceOracleHomeReadOnly = !sourceOracleBaseConfig.equals(sourceHome);
            
            // In deploy mode the target must report both a base home (UCM_32) and a base config
            // (UCM_33).
            if (deployMode.isDeploy()) {
                if (targetOracleHomeReadOnly.equals("N/A")) {
                    logger.error(lang.entxt("UCM_32", prefix));
                    errors.add(lang.txt("UCM_32", prefix));
                    return;
                }
                if (targetOracleBaseConfig.equals("N/A")) {
                    logger.error(lang.entxt("UCM_33", prefix));
                    errors.add(lang.txt("UCM_33", prefix));
                    return;
                }
            }

            // The source must report both values only when checkSourceHomeDetails holds; otherwise
            // N/A passes through to the builder.
            if (checkSourceHomeDetails) {
                if (sourceOracleBaseConfig.equals("N/A")) {
                    logger.error(lang.entxt("UCM_34", prefix));
                    errors.add(lang.txt("UCM_34", prefix));
                    return;
                }
                if (sourceOracleHomeReadOnly.equals("N/A")) {
                    logger.error(lang.entxt("UCM_35", prefix));
                    errors.add(lang.txt("UCM_35", prefix));
                    return;
                }
            }
            logger.debug("validating patching in upgrade mode ["
                    + prefix + "]");
            String patchInUpgradeMode = ucv.validateYesNoValue(
                    UpgradeConfigParameters.patchInUpgradeMode.getLocalKey(prefix),
                    rawPatchInUpgradeMode);
            
            String restoration;
            // Restoration is forced to NO for every edition other than EE and CORE_EE, with a
            // message that depends on whether the option is noncdb20. For those two editions the
            // flag is honoured, except that unplugPlug turns YES into NO with UCM_46.
            if (dbEdition != DbEdition.EE && dbEdition != DbEdition.CORE_EE) {
                if (option == WorkOption.noncdb20) {
                    logger.info(lang.entxt("UCM_44", oracleSid, targetCdb), lang.txt("UCM_44", oracleSid, targetCdb));
                } else {
                    logger.info(lang.entxt("UCM_31"), lang.txt("UCM_31"));
                }
                restoration = "NO";
            } else {
                String tmpRestoration = ucv.validateYesNoValue(
                        UpgradeConfigParameters.restoration.getLocalKey(prefix),
                        rawRestoration);
                if (option == WorkOption.unplugPlug && tmpRestoration.equalsIgnoreCase("YES")) {
                    logger.info(lang.entxt("UCM_46", oracleSid), lang.txt("UCM_46", oracleSid));
                    restoration = "NO";
                } else {
                    restoration = tmpRestoration;
                }
            }

            logger.debug("validating start time ["
                    + prefix + "]");
            // Start time, drain timeout, checklist and parallel stats degree are checked in turn,
            // and the first failure stops the entry.
            if (!ucv.validateStartTime(startTime)) {
                logger.error(lang.entxt("UCM_18", "start_time", prefix));
                errors.add(lang.txt("UCM_18", "start_time", prefix));
                return;
            }

            // validateDrainTimeout writes to errors itself, so its false result only returns; the
            // console flag from the gear is passed through to it.
            if (!ucv.validateDrainTimeout(drainTimeout, errors, gear.isConsole())) return;

            logger.debug("validating checklist file ["
                    + prefix + "]");
            if (!ucv.validateCheckListFile(checklist)) {
                logger.error(lang.entxt("UCM_18", "checklist", prefix));
                errors.add(lang.txt("UCM_18", "checklist", prefix));
                return;
            }

            logger.debug("validating parallel_stats_degree ["
                    + prefix + "]");
            // The prefix is passed along so the degree can be judged for this entry.
            if (!ucv.validateParallelStatsDegree(parallelStatsDegree, prefix)) {
                logger.error(lang.entxt("UCM_18", "parallel_stats_degree", prefix));
                errors.add(lang.txt("UCM_18", "parallel_stats_degree", prefix));
                return;
            }

            logger.debug("validating Replay flag ["
                    + prefix + "]");
            String runReplay = ucv.validateYesNoValue(
                    UpgradeConfigParameters.replay.getLocalKey(prefix),
                    rawReplay);
            
            // Replay needs a target version not below Version.V21; replay YES with an older target
            // stops the entry with REPLAY_CONFIG_ERROR.
            if (runReplay.equalsIgnoreCase("YES") && 
                UpgradeUtilities.cmpVersions(targetVersion, Version.V21) < 0 ) {
                logger.error(lang.entxt("REPLAY_CONFIG_ERROR", UpgradeConfigParameters.replay.getName(), prefix));
                errors.add(lang.txt("REPLAY_CONFIG_ERROR", UpgradeConfigParameters.replay.getName(), prefix));
                return;
            }

            logger.debug("validating utlrp run flag ["
                    + prefix + "]");
            String runUtlrp = ucv.validateYesNoValue(
                    UpgradeConfigParameters.runUtlrp.getLocalKey(prefix),
                    rawRunUtlrp);
            
            logger.debug("validating dictionary_stats_before flag ["
                    + prefix + "]"); 
            // The statistics flags are read straight from their parameters at this point, and each
            // becomes a run check on the builder.
            String runDictBefore = ucv.validateYesNoValue(
                    UpgradeConfigParameters.dictionaryStatsBefore.getLocalKey(prefix),
                    UpgradeConfigParameters.dictionaryStatsBefore.getValue(prefix));

            logger.debug("validating dictionary_stats_after flag ["
                    + prefix + "]");
            String runDictAfter = ucv.validateYesNoValue(
                    UpgradeConfigParameters.dictionaryStatsAfter.getLocalKey(prefix),
                    UpgradeConfigParameters.dictionaryStatsAfter.getValue(prefix));
            
            logger.debug("validating fixed_stats_before flag ["
                    + prefix + "]");
            String runFixedBefore = ucv.validateYesNoValue(
                    UpgradeConfigParameters.fixedStatsBefore.getLocalKey(prefix),
                    UpgradeConfigParameters.fixedStatsBefore.getValue(prefix));
            
            logger.debug("Datapatch validation ["
                    + prefix + "]");
            String runRu;
            // isRuPatching decides whether RU patching runs and may add messages to errors itself.
            // A NO result with errors present therefore returns, while NO with no errors
            // continues.
            if (ucv.isRuPatching(version,
                    targetVersion,
                    gear,
                    errors, prefix,
                    clonedDbs,
                    tuneSetting,
                    isCDB)) {
                runRu = "YES";
            } else {
                runRu = "NO";
                if ( errors.size() > 0 ) return;
            }

            logger.debug("validating time zone upgrade run flag ["
                    + prefix + "]");
            String timeZoneUpg;
            // An unset timezoneUpg defaults to the opposite of runRu. Example: runRu YES gives NO,
            // and runRu NO gives YES. An explicit value is validated instead and overrides the
            // default.
            if (rawTimezoneUpg.equals("N/A")) {
                timeZoneUpg = runRu.equals("YES") ? "NO" : "YES";
            } else {
                timeZoneUpg = ucv.validateYesNoValue(
                        UpgradeConfigParameters.timezoneUpg.getLocalKey(prefix),
                        rawTimezoneUpg);
            }
            
            logger.debug("validating custom environment ["
                    + prefix + "]");
            if (!ucv.validateCustomEnv(customEnv)) {
                logger.error(lang.entxt("UCM_29", prefix));
                errors.add(lang.txt("UCM_29", prefix));
                return;
            }

            logger.debug("Getting patch information");
            // Patch information covers the PDB list and CDB flag for the source version; null
            // means the lookup failed and stops the entry with UCM_36.
            Multimap<String, PatchRecord> patches = sourceDBValidator.findPatchInfo(pdbs, isCDB, version, false);
            if ( patches == null ) {
                logger.error(lang.entxt("UCM_36", prefix));
                errors.add(lang.txt("UCM_36", prefix));
                return;
            }

            logger.debug("validating enable_local_undo flag ["
                    + prefix + "]");
            // Setting enableLocalUndo locally on a non-CDB is rejected outright with UCM_47.
            if (UpgradeConfigParameters.enableLocalUndo.isDefinedLocally(prefix) && !isCDB) {
                logger.error(lang.entxt("UCM_47", prefix));
                errors.add(lang.txt("UCM_47", prefix));
                return;
            }

            final String enableLocalUndoConfig = ucv.validateYesNoValue(
                    UpgradeConfigParameters.enableLocalUndo.getLocalKey(prefix),
                    rawEnableLocalUndo);

            final String enableLocalUndo;
            // Only a CDB keeps the validated flag. A non-CDB always stores NO, and a YES that
            // reaches this branch did not come from a local entry, because such entries were
            // rejected above; UCM_48 is then logged.
            if (isCDB) {
                enableLocalUndo = enableLocalUndoConfig;
            } else {
                if (enableLocalUndoConfig.toUpperCase(Locale.ENGLISH).equals("YES")) {
                    logger.info(lang.entxt("UCM_48", oracleSid), lang.txt("UCM_48", oracleSid));
                }
                enableLocalUndo = "NO";
            }

            // Should the RAC services be terminated?
            String removeRacSrv = ucv.validateYesNoValue(
                    UpgradeConfigParameters.removeRac.getLocalKey(prefix),
                    rawDisableRacServices);

            // Create a SrvctlScannable with the source oracle home 
            // property.            
            SrvctlScannable srvctlConfig = new SrvctlConfig(
                    logger,
                    sourceHome,
                    version,
                    sourceDBValidator);
                            
            final RACPojo sourceDBRacInfo;
            // For an entry relocated to a different system no cluster probe is made, and a default
            // RAC description is built from the SID and upgrade node. Otherwise ClusterDetails
            // reads it through the srvctl scanner for the source home and version.
            if ( builder.relocateOnDifferentSystem() ) {
                logger.info(lang.entxt("SOURCE_DEFAULT_RAC_POJO", prefix));
                sourceDBRacInfo = RACPojo.getDefaultInstance(oracleSid, upgradeNode);
            } else {                         
                logger.info(lang.entxt("SOURCE_RAC_POJO", prefix));
                sourceDBRacInfo = new ClusterDetails(logger,
                    srvctlConfig,
                    sourceDBValidator).buildPojo();
            }

            // Set the targets cluster info. Without a target CDB the
            // default instance is used.
            final RACPojo targetClusterInfo;
            // Without a target CDB the target cluster info is the same default instance built from
            // the SID and upgrade node.
            if (targetCdb.equals("N/A")) {
                targetClusterInfo = RACPojo.getDefaultInstance(oracleSid, upgradeNode);
            } else {
                // Target CDB is defined. This means, that a target
                // database will be available. 
                if ( !deployMode.isDeploy() ) {
                    // Outside of deploy mode the cluster information is only
                    // probed if the target CDB unique name could be found.
                    DBValidable targetCDBV = new TargetCDBValidator(
                        targetCdb,
                        targetHome, 
                        gear,
                        prefix, logger);
                    
                    // Outside deploy mode the target cluster is probed only when
                    // TargetCDBValidator finds a unique name, and the default instance is used
                    // otherwise. ClusterDetails receives dbValidatorTargetCDB, which is non-null
                    // in this branch because targetCdb is set.
                    if (targetCDBV.getDbUniqueName() != "N/A") {
                        SrvctlScannable targetSrvctlConfig = new SrvctlConfig(logger, 
                            targetHome, 
                            targetVersion, 
                            targetCDBV);
                        targetClusterInfo = new ClusterDetails(
                            logger,
                            targetSrvctlConfig,
                            dbValidatorTargetCDB).buildPojo();
                    } else {
                         targetClusterInfo = RACPojo.getDefaultInstance(oracleSid, upgradeNode);
                    }
                } else {
                    // Target database is defined. This implies that we want to 
                    // probe the cluster information from there.
                    DBValidable targetCDBV = new TargetCDBValidator(
                        targetCdb,
                        targetHome,
                        gear,
                        prefix, logger);
                    // In deploy mode the target CDB is always probed through srvctl for the target
                    // home and target version, with no fallback to the default instance.
                    SrvctlScannable targetSrvctlConfig = new SrvctlConfig(logger,
                        targetHome,
                        targetVersion,
                        targetCDBV);
                    targetClusterInfo = new ClusterDetails(logger,
                        targetSrvctlConfig,
                        dbValidatorTargetCDB).buildPojo();
                }
            }
            
			// The clusterware flag from the source RAC info and the instance number feed only the
			// Non2PDB processor that createConfigurable may choose.
			boolean isClusterwareResource = sourceDBRacInfo.isClusterwareResource();
            String instanceNumber = sourceDBValidator.findInstanceNumber();

            // The processor is chosen from the derived option, not the standby-adjusted one
            // computed further down.
            PDBConfigurable pdbConfigurable = createConfigurable(
                    prefix,
                    pdbs,
                    logger,
                    ucv,
                    oracleSid,
                    dbName,
                    option,
                    gear,
                    clonedDbs,
                    isClusterwareResource,
                    instanceNumber
            );
            // execute builds the per-container options and may add to errors through the list
            // handed to some processors, so errors is checked right after instead of relying on a
            // return value.
            Map<Container, PDBOptions> pdbOptions = pdbConfigurable.execute(); 
            
            if ( errors.size() > 0 ) return;
            
            logger.debug("finding trace directory path ["
                    + prefix + "]");
            final String traceDir;
            // The trace directory is looked up only when the database stays on this system. An N/A
            // result is only a warning, and a relocated entry stores N/A.
            if ( !builder.relocateOnDifferentSystem() ) {
                traceDir = sourceDBValidator.findTraceDir();
                if (traceDir == "N/A") {
                    logger.warnBoth("UCM_56", prefix);
                }
            } else {
                traceDir = "N/A";
            }
            
            // network file option
            NetworkFileOption networkFileOption = ucv.validateNetworkFileOption(
                    UpgradeConfigParameters.manageNetworkFiles.getValue(prefix)
            );
            
            // validateNetworkFileOption returns null for text it does not accept, and that stops
            // the entry with UCM_57.
            if ( networkFileOption == null ) {
                logger.error(lang.entxt("UCM_57",prefix));
                errors.add(lang.txt("UCM_57", prefix));
                return;
            }

            String rawRolling = CommonConfigParameters.racRolling.getValue(prefix);
            // racRolling comes from the common parameters, and null from validateRacRollingOption
            // means the text is invalid; the message quotes the raw value.
            RacRollingOptions rolling = ucv.validateRacRollingOption( rawRolling );
            if ( rolling == null ) {
                logger.error(lang.entxt("UCM_INVALID_PARAM_VALUE", rawRolling, CommonConfigParameters.racRolling.getName(), prefix));
                errors.add(lang.txt("UCM_INVALID_PARAM_VALUE", rawRolling, CommonConfigParameters.racRolling.getName(), prefix));
                return;
            }
            
            // Requested rolling patching is refused on Windows, for work options that do not
            // support it, and together with patchInUpgradeMode YES. These three are only
            // collected, not logged.
            if ( rolling.isPerformingRacRollingPatching() ) {
                if ( Constants.IS_WINDOWS ) {
                    errors.add(lang.txt("UCM_RAC_INVALID_PLATFORM"));
                    return;
                }
                if ( !option.supportsRacRollingPatching() ) {
                    errors.add(lang.txt("UCM_RAC_INVALID_WORK_OPTION",option,Utility.AUTOUPGRADE.getOfficialName()));
                    return;
                }
                if ( patchInUpgradeMode.equalsIgnoreCase( "YES" ) ) {
                    errors.add(lang.txt("UCM_RAC_INVALID_PATCHING_MODE"));
                    return;
                }
            }
            
            // validate combination parameters

            logger.debug("validating combination parameters ["
                    + prefix + "]");
            
            // A present raiseCompatible together with dropGRPAfterUpgrade NO is a conflicting pair
            // and stops the entry with UCM_64, which quotes both parameters and their values.
            if ( raiseCompatible.isPresent()
                    && dropGRPAfterUpgrade.equalsIgnoreCase("NO")) { 
                logger.error(lang.entxt("UCM_64",
                        prefix,
                        UpgradeConfigParameters.dropGRPAfterUpgrade.getName(),
                        UpgradeConfigParameters.dropGRPAfterUpgrade.getValue(prefix),
                        UpgradeConfigParameters.raiseCompatible.getName(),
                        UpgradeConfigParameters.raiseCompatible.getValue(prefix)));
                errors.add(lang.entxt("UCM_64",
                        prefix,
                        UpgradeConfigParameters.dropGRPAfterUpgrade.getName(),
                        UpgradeConfigParameters.dropGRPAfterUpgrade.getValue(prefix).toUpperCase(),
                        UpgradeConfigParameters.raiseCompatible.getName(),
                        UpgradeConfigParameters.raiseCompatible.getValue(prefix).toUpperCase()));
                return;
            }

            // windows credential validations
            String winCred = ucv.readRawWinCred(rawWinCred);
            // The credential path from readRawWinCred is checked by the next three validators, and
            // each of them writes its own message to errors, so a false result only returns.
            logger.debug(lang.txt("UCM_VALIDATING", "Windows Credential path", prefix));

            if ( !ucv.validateWinCredential(errors, winCred) ) return;
            
            if ( !ucv.validateWinCredentialExists( oracleSid, prefix, winCred, errors ) ) return;

            String rawDropWinSrcSvc = UpgradeConfigParameters.dropWindowsSourceService.getValue(prefix);
            String DropWinSrcName = UpgradeConfigParameters.dropWindowsSourceService.getName();

            // dropWindowsSourceService set to YES on a non-Windows host throws UCM_63.
            if (!Constants.IS_WINDOWS && rawDropWinSrcSvc.equals("YES")) {
                logger.errorBoth("UCM_63", DropWinSrcName);
                throw new ConfigurationError(lang.txt("UCM_63", DropWinSrcName));
            }

            // On Windows a set value is validated; everywhere else the flag stays N/A.
            String dropWinSrcSvc = "N/A";
            if ( Constants.IS_WINDOWS && !rawDropWinSrcSvc.equals("N/A") )
                dropWinSrcSvc = ucv.validateYesNoValue(
                        DropWinSrcName, rawDropWinSrcSvc
                );

            final String deleteWinCred = ucv.validateYesNoValue(
                    UpgradeConfigParameters.deleteWinCredentialFile.getName(),
                    rawDeleteWinCredFile
            );
            
            logger.debug("validating delete_wincredential_file & wincredential for ["
                        + prefix + "]");
            if ( !ucv.validateDeleteWinCredential(prefix, errors, winCred, deleteWinCred) ) 
                return;
            
            // ignore errors filter
            logger.debug("validating ignore errors ["
                        + prefix + "]");
            // The filter must be one unbroken token of letters, digits and the characters $ - : >,
            // optionally separated by single commas, at least two characters long, with no spaces
            // and no leading, trailing or doubled comma. Example: ORA-00001,ORA-00002 matches,
            // while "ORA-1, ORA-2" throws UCM_82.
            if ( !ignoreErrors.equals("N/A") ) {
                Pattern p = Pattern.compile("([a-zA-Z0-9$\\-:>]+(,?[a-zA-Z0-9$\\-:>])+)");
                if ( !p.matcher(ignoreErrors).matches() ) {
                    logger.errorBoth("UCM_82", ignoreErrors);
                    throw new ConfigurationError(lang.txt("UCM_82", ignoreErrors));
                }
            }
            
            logger.debug("validating run dictionary_health ["
                        + prefix + "]");
            String runHcheck = UpgradeConfigParameters.runDictionaryHealth.getValue(prefix);
            // validateHcheckOption returns null for text it does not accept. That is only an error
            // when the parameter was actually set, so an unset value leaves hcheckOption null on
            // the builder.
            HcheckOption hcheckOption = ucv.validateHcheckOption( runHcheck );
            if ( hcheckOption == null && !runHcheck.equals("N/A") ) {
                logger.error(lang.entxt("UCM_83", runHcheck, prefix));
                errors.add(lang.txt("UCM_83", runHcheck, prefix));
                return;
            }

            logger.debug("validating datapatch_terminate_blocking_sessions flag ["
                    + prefix + "]");
            String terminateBlockingSessions = ucv.validateYesNoValue(
                    UpgradeConfigParameters.terminateBlockingSessions.getLocalKey(prefix),
                    rawTerminateBlockingSessions);
            
            Optional<DatabaseRole> dbRoleOptional;
            boolean sourceBasedConfigShared;
            // The source ORACLE_BASE_CONFIG is probed for a file system shared across the source
            // cluster nodes only when checkSourceHomeDetails holds; otherwise the flag is false. A
            // CLU100 or IOException is logged with its cause and rethrown as ConfigurationError
            // UCM_69.
            try {
                if ( checkSourceHomeDetails ) 
                    sourceBasedConfigShared = ClusterwareUtils.checkSharedFs(
                            sourceDBRacInfo.getNodes(),
                            oracleSid,
                            sourceOracleBaseConfig,
                            logger,
                            targetHome);
                else
                    sourceBasedConfigShared = false;
            } catch (CLU100 | IOException e) {
                logger.error(lang.entxt("UCM_69", sourceOracleBaseConfig), e);
                throw new ConfigurationError(lang.entxt("UCM_69", sourceOracleBaseConfig));
            }

            boolean targetBaseConfigShared;
            try {
                // The target base config check also runs over the source node list. It is skipped
                // as false when the target base config is N/A, and probe failures throw UCM_96.
                if (targetOracleBaseConfig.equals("N/A")) {
                    targetBaseConfigShared = false;
                } else {
                    targetBaseConfigShared = ClusterwareUtils.checkSharedFs(
                        sourceDBRacInfo.getNodes(),
                        oracleSid,
                        targetOracleBaseConfig,
                        logger,
                        targetHome);
                }
            } catch (CLU100 | IOException e) {
                logger.error(lang.entxt("UCM_96",
                        targetOracleBaseConfig), e);
                throw new ConfigurationError(lang.entxt("UCM_96",
                        targetOracleBaseConfig));
            }


            // finding cpu count
            logger.debug(
                "finding CPU Info ["
                + prefix + "]");
            // CPU information is required, and null stops the entry with UCM_65.
            DbCpu cpuInfo = sourceDBValidator.findCpuInfo();
            if (cpuInfo == null) {
                logger.error(lang.entxt("UCM_65", prefix));
                errors.add(lang.txt("UCM_65", prefix));
                return;
            }
            
            // checking db role
            dbRoleOptional = sourceDBValidator.findDbRole();
            
            // An empty role Optional means the role could not be read; the entry stops with UCM_67
            // before any Data Guard rule is applied.
            if (!dbRoleOptional.isPresent()) {
                logger.error(lang.entxt("UCM_67", prefix));
                errors.add(lang.txt("UCM_67", prefix));
                return;
            }
            
            DatabaseRole dbRole = dbRoleOptional.get();
            
            // Validate the role against the work option and deploy mode.
            String errorInRoleConfiguration = validateRoleExecutionConfiguration(dbRole,
                    option,
                    deployMode,
                    prefix);
            
            // The helper returns a ready message or null, and a message is logged and collected
            // exactly as returned.
            if (errorInRoleConfiguration != null) {                
                logger.error(errorInRoleConfiguration);
                errors.add(errorInRoleConfiguration);
                return;
            }
            
            final String deferStandbyLogShippingOption = ucv.validateYesNoValue(
                UpgradeConfigParameters.deferStandbyLogShipping.getLocalKey(prefix),
                rawDeferStandbyLogShipping);

            final boolean isBrokerEnabled = sourceDBValidator.isBrokerEnabled(prefix);
            
            // The Data Guard parameter list comes from the two DG flags. It is validated against
            // role, work option, source version and broker state, and it decides whether a Data
            // Guard configuration is required on the source.
            List<ConfigParameter> configParameterDGList = getConfigParameterList(deferStandbyLogShippingOption,
                    rawStopRedoApply);
            
            // If we have errors. Log them and exit.
            String errorInDGValidation = validateDGParameters(dbRole,
                    option,
                    configParameterDGList,
                    version,
                    isBrokerEnabled,
                    prefix);
            
            if (errorInDGValidation != null) {
                logger.error(errorInDGValidation);
                errors.add(errorInDGValidation);
                return;
            }
            
            // The Data Guard configuration result guards the DG parameters and is also stored as
            // isSourceDataGuard. A non-empty parameter list on a source without Data Guard stops
            // with DG_CONFIGURATION_NOT_FOUND.
            final boolean isDgConfigurationEnabled = sourceDBValidator.verifyDataGuardConfiguration(prefix, version);
            
            if (!configParameterDGList.isEmpty() && !isDgConfigurationEnabled) {
                String dgConfigurationError =  lang.txt("DG_CONFIGURATION_NOT_FOUND",
                        prefix);

                logger.error(dgConfigurationError);
                errors.add(dgConfigurationError);
                return;
            }
            
            // validateEntryForRedoApply turns the raw stopRedoApply text into a list for the given
            // role, and the list goes straight to the builder.
            List<String> stopRedoApplyList = sourceDBValidator.validateEntryForRedoApply(rawStopRedoApply, 
                    dbRole,
                    prefix);
            
            // Standby names are fetched only under the conditions getStandbyForDetails checks;
            // otherwise the list is empty.
            final List<String> standbyDbList = getStandbyForDetails(version,
                    rawManageStandbysClause,
                    isDgConfigurationEnabled,
                    dbRole,
                    sourceDBValidator,
                    prefix);
            
            // The option is rewritten for a physical standby only after every check that used the
            // derived option. The builder and isStandbyActiveDataGuard therefore see the adjusted
            // value, while createConfigurable used the original.
            final WorkOption workOption = adjustWorkOptionForStandby(dbRole,
                    deployMode,
                    option);
            
            // RU patching must already be decided here, because Active Data Guard is only queried
            // when runRu is YES.
            final boolean isActiveDataGuard  = isStandbyActiveDataGuard(workOption,
                    runRu,
                    sourceDBValidator,
                    oracleSid,
                    prefix);
            
            logger.debug("Validating emcli...");
            // A set emcliPath must be a valid directory holding an executable named emcli.
            // Example: /opt/em/bin is accepted only if /opt/em/bin/emcli is executable; otherwise
            // UCM_95 stops the entry.
            if (!emcliPathString.equalsIgnoreCase("N/A")
                    && (!UpgradeUtilities.validateDirectory(
                    emcliPathString,
                    "emcli_path",
                    logger)
                    || !Utilities.validateExecutable(
                    emcliPathString + Constants.FILE_SEP + "emcli",
                    "emcli_path",
                    logger))) {
                logger.error(lang.entxt("UCM_95", prefix));
                errors.add(lang.txt("UCM_95", prefix));
                return;
            }

            String rawSkipTdeKeyImport = UpgradeConfigParameters.skipTdeKeyImport.getValue(prefix);
            // Resolved as the last flag before the builder chain; the logger is passed along with
            // it to the builder.
            String skipTdeKeyImport = ucv.validateYesNoValue(
                UpgradeConfigParameters.skipTdeKeyImport.getLocalKey(prefix),
                rawSkipTdeKeyImport
            );
            
            logger.debug("creating UpgradeConfig object for ["
                    + prefix + "]");
            // Reached only when every check above passed, so the result is written in one chain.
            // executeClones runs on the PDB processor at this point. addRunCheck ties each
            // recompile, time zone and statistics flag to a check class, and the local and global
            // PFILE lists are stored side by side.
            builder.setLogger(logger)
                    .pdbOptions(pdbOptions)
                    .cloneOptions(pdbConfigurable.executeClones())
                    .sid(oracleSid)
                    .prefix(prefix)
                    .dbName(dbName)
                    .isSourceOHReadOnly(isSourceOracleHomeReadOnly)
                    .sourceOHReadOnly(sourceOracleHomeReadOnly)
                    .sourceBase(sourceBase)
                    .sourceOracleBaseConfig(sourceOracleBaseConfig)
                    .sourceBasedConfigShared(sourceBasedConfigShared)
                    .isTargetOHReadOnly(isTargetOracleHomeReadOnly)
                    .targetOHReadOnly(targetOracleHomeReadOnly)
                    .targetBase(targetBase)
                    .targetOracleBaseConfig(targetOracleBaseConfig)
                    .targetBaseConfigShared(targetBaseConfigShared)
                    .includeCDBRoot(includeCDBRoot)
                    .workOption(workOption)
                    .patches(patches)
                    .compatible(compatible)
                    .cpuCount(cpuInfo)
                    .traceDir(traceDir)
                    .startTime(startTime)
                    .targetHome(targetHome)
                    .logDir(logsDirectory)
                    .upgradeNode(upgradeNode)
                    .sourceLdapAdminDir(ldapAdmin)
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
                    .parallelStatsDegree(parallelStatsDegree)
                    .addRunCheck(post_recompile.class, runUtlrp)
                    .addRunCheck(old_time_zones_exist.class, timeZoneUpg)
                    .addRunCheck(dictionary_stats.class, runDictBefore)
                    .addRunCheck(post_dictionary.class, runDictAfter)
                    .addRunCheck(pre_fixed_objects.class, runFixedBefore)
                    .runRu(runRu)
                    .tuneSetting(tuneSetting)
                    .targetVersion(targetVersion)
                    .instanceName(instanceName)
                    .afterAction(afterAction)
                    .beforeAction(beforeAction)
                    .revertAfterAction(revertAfterAction)
                    .revertBeforeAction(revertBeforeAction)
                    .customEnv(customEnv)
                    .isRemoveUnderscoreParameters(removeUnderParam)
                    .isRestoration(restoration)
                    .isPatchingInUpgradeMode(patchInUpgradeMode)
                    .isRaiseCompatible(raiseCompatible.orElse("NO"))
                    .dbEdition(dbEdition)
                    .isDropGRPAfterUpgrade(dropGRPAfterUpgrade)
                    .targetIsRemote(targetIsRemoteMode)
                    .targetCdb(targetCdb)
                    .dbLink4TargetCDBROOT(dbLink4TargetCDBROOT)
                    .enableLocalUndo(enableLocalUndo)
                    .removeRac(removeRacSrv)
                    .setClassicPreupgrade(gear.getPreupgrade() != null)
                    .catctlOptions(catctlOptionsMap)
                    .isReplay(runReplay)
                    .racPojo(sourceDBRacInfo)
                    .targetClusterInfo(targetClusterInfo)
                    .isDeferStandbyLogShipping(deferStandbyLogShippingOption)
                    .setStopRedoApplyList(stopRedoApplyList)
                    .isSourceDataGuard(isDgConfigurationEnabled)
                    .isBrokerEnabled(isBrokerEnabled)
                    .isActiveDataGuard(isActiveDataGuard)
                    .setStandbyDBList(standbyDbList)
                    .setNetworkFileOption(networkFileOption)
                    .dropWinSrcSvc(dropWinSrcSvc)
                    .targetOnDG( targetOnDG )
                    .ignoreErrors(ignoreErrors)
                    .hcheckOption( hcheckOption )
                    .dbRole(dbRole)
                    .setWinCred( winCred )
                    .setDeleteWinCredentialFile( deleteWinCred )
                    .sourceTnsAdminDir(tnsAdmin)
                    .targetTnsAdminDir(targetTnsAdminDir)
                    .exportRmanBackup(exportRmanBackup)
                    .setCreateListener(createListener)
                    .rmanCatalogConnectString(rmanCatalogConnectString)
                    .emcliPath(emcliPathString)
                    .emTargetName(emTargetNameString)
                    .emBlackoutSuffix(emBlackoutSuffixString)
                    .folder(folder)
                    .createOracleHome(createOracleHome.equalsIgnoreCase( "YES"))
                    .patch(patch)
                    .download(download.equalsIgnoreCase( "YES"))
                    .targetEdition(targetEdition)
                    .skipTdeKeyImport(skipTdeKeyImport, logger)
                    .winHomeVirtAccount()
                    .setRacRolling(rolling)
                    .setDrainTimeout( drainTimeout )
                    .skipTdeKeyImport(skipTdeKeyImport, logger)
                    .isTerminateBlockingSessions(terminateBlockingSessions);
        } else {
            // Reached when the target version resolved to null or N/A: both target version
            // messages are logged and collected, and the builder is left unfilled.
            logger.errorBoth("UCV_TARGET_VERSION_ERR",
                    oracleSid);
            logger.errorBoth("UCV_TARGET_VERSION_ERR_DETAILS",
                    oracleSid);
            errors.add(lang.txt("UCV_TARGET_VERSION_ERR",
                    oracleSid));
            errors.add(lang.txt("UCV_TARGET_VERSION_ERR_DETAILS"));

        }
    }

    @Override
    public boolean isValid() {
        // True until the first message is collected, including before craft has run; a thrown
        // ConfigurationError never reaches the list.
        return errors.size() == 0;
    }

    @Override
    public List<String> errors() {
        // Returns the live list, so later craft calls on the same instance keep adding to what the
        // caller already holds.
        return errors;
    }

    /**
     * Maps the work option to a PDB processor. unplugPlug gets UnplugPlugger; sameverpdb,
     * noncdb2pdb and noncdb20 get Non2PDB; unplugRelocate gets UnplugRelocate; every other option
     * gets StandardProcessor. UnplugPlugger and Non2PDB receive the errors list, so their findings
     * show through isValid, while UnplugRelocate receives the cloned databases and database name
     * instead.
     */
    private PDBConfigurable createConfigurable(String prefix,
            List<Container> pdbs,
            UpgLogger logger,
            UpgradeConfigValidator ucv,
            String oracleSid,
            String dbName,
            WorkOption option,
            UpgradeSettingsGear gear, 
            List<ClonedDB> clonedDbs, 
            boolean isClusterwareResource, 
            String instanceNumber) {
        
        PDBConfigurable pdbConfigurable;
        switch (option) {
            case unplugPlug:
                pdbConfigurable = new UnplugPlugger(
                        prefix,
                        pdbs,
                        logger,
                        ucv,
                        errors
                );
                break;
            case sameverpdb:
            case noncdb2pdb:
            case noncdb20:
                pdbConfigurable = new Non2PDB(
                        prefix,
                        pdbs,
                        logger,
                        ucv,
                        oracleSid,
                        errors,
                        gear,
                        isClusterwareResource,
                        instanceNumber
                );
                break;
            case unplugRelocate:
                pdbConfigurable = new UnplugRelocate(
                        prefix,
                        pdbs,
                        logger,
                        oracleSid,
                        dbName, 
                        clonedDbs
                );
                break;
            default:
                pdbConfigurable = new StandardProcessor();
        }
        return pdbConfigurable;
    }

    /**
     * Lists the Data Guard parameters in effect. deferStandbyLogShipping is added when its
     * resolved flag is YES, and stopRedoApply for any raw value other than NO, both ignoring case.
     * Example: YES with NO gives only deferStandbyLogShipping, and NO with any other text gives
     * only stopRedoApply. An empty list means no DG parameter applies.
     */
    protected List<ConfigParameter> getConfigParameterList(String deferStandbyLogShippingOption, String rawStopRedoApply) {
        List<ConfigParameter> configParameterList = new ArrayList<>();
        if (deferStandbyLogShippingOption.equalsIgnoreCase("YES")) {
            configParameterList.add(UpgradeConfigParameters.deferStandbyLogShipping);
        }
        if (!rawStopRedoApply.equalsIgnoreCase("NO")) {
            configParameterList.add(UpgradeConfigParameters.stopRedoApply);
        }
        return configParameterList;
    }

    /**
     * We validate the DG parameters deferStandbyLogShipping and
     * stopRedoApply.
     *
     * @param dbRole Database role
     * @param workOption Workoption
     * @param configParameterList Parameter list for DG environment
     * @param sourceVersion Version of the source database
     * @param isBrokerEnabled Is broker active on the source DB
     * @param prefix Prefix of the database
     * @return Error related to DG parameters
     */
    protected String validateDGParameters(DatabaseRole dbRole,
            WorkOption workOption,
            List<ConfigParameter> configParameterList,
            String sourceVersion,
            boolean isBrokerEnabled,
            String prefix) {
        // The rules run in a fixed order and the first failing rule's message is returned, so at
        // most one DG problem is reported per entry.
        if (configParameterList.isEmpty()) {
            // No configuration parameters, so we simply exit validation.
            return null;
        }
        
        // Validate work option.
        boolean validWorkOptionsForDGParameters = workOption == WorkOption.normal
                || workOption == WorkOption.proactiveFixups;
        
        // The DG parameters are only supported with the normal and
        // proactive fixups work options.
        if (!validWorkOptionsForDGParameters) {
            // The message lists every active parameter joined by commas. Example: both parameters
            // with unplugPlug name both of them together with that work option.
            String parameters = configParameterList.stream()
                    .map(ConfigParameter::getName)
                    .collect(Collectors.joining(","));
            
            return lang.txt("DG_INCOMPATIBLE_PARAMETERS_FOR_WORK_OPTION",
                    parameters,
                    workOption,
                    prefix);
        }
        
        // Now we validate the compatibility with the role.
        boolean roleSupportsParameters = Arrays.asList(DatabaseRole.PRIMARY,
                DatabaseRole.PHYSICAL_STANDBY).contains(dbRole);
        
        // Logical and snapshot standbys pass the role check in validateRoleExecutionConfiguration
        // but are rejected here once any DG parameter is set.
        if (!roleSupportsParameters) {
            return lang.txt("DG_INCOMPATIBLE_ROLES_AND_PARAMETERS",
                    dbRole,
                    prefix);
        }
        
        // StopRedoApply validation.
        if (configParameterList.contains(UpgradeConfigParameters.stopRedoApply)
                && isBrokerEnabled
                && UpgradeUtilities.cmpVersions(Version.V12101, sourceVersion) > 0) {
            // Each version test here reads as Version.V12101 comparing above the source version,
            // that is, a source older than that version fails.
            return lang.txt("DG_INVALID_VERSION_FOR_STOP_REDO_APPLY",
                        prefix);
        }
        
        
        // For physical standby databases without Broker
        // we do not support the parameter defer_standby_log_shipping.
        if (dbRole == DatabaseRole.PHYSICAL_STANDBY
                && !isBrokerEnabled
                && configParameterList.contains(UpgradeConfigParameters.deferStandbyLogShipping)) {
            return lang.txt("DG_UNSUPPORTED_PARAMETER_DEFER",
                    prefix);
        }
        
        // For Dataguard setup with Broker and physical standby and versions
        // lower than 12.1 patchset 1 we do not support defer_standby_log_shipping.
        if (dbRole == DatabaseRole.PHYSICAL_STANDBY
                && isBrokerEnabled
                && configParameterList.contains(UpgradeConfigParameters.deferStandbyLogShipping)
                && UpgradeUtilities.cmpVersions(Version.V12101, sourceVersion) > 0) {
            return lang.txt("DG_UNSUPPORTED_PARAMETER_DEFER_WITH_BROKER",
                    prefix);
        }

        // stop_redo_apply from a primary database is only supported
        // when the Broker is enabled.
        if (configParameterList.contains(UpgradeConfigParameters.stopRedoApply)
                && dbRole == DatabaseRole.PRIMARY
                && !isBrokerEnabled) {
            return lang.txt("DG_STOP_REDO_APPLY_NOT_SUPPORTED_FROM_PRIMARY", prefix);
        }
        
        // null means every rule passed, or that no DG parameter was set at all.
        return null;
    }

    /**
     * Returns a message for a role, mode and work option combination that cannot be processed, or
     * null. Roles other than PRIMARY and the three standby kinds fail first. A physical standby is
     * then limited by mode and, under DEPLOY, by work option. Example: physical standby, DEPLOY
     * and noncdb2pdb return DG_WORK_OPTION_IS_NOT_SUPPORTED.
     */
    protected String validateRoleExecutionConfiguration(DatabaseRole dbRole,
            WorkOption workOption,
            DeployMode deployMode,
            String prefix) {
        
        List<DatabaseRole> validRoles  = Arrays.asList(DatabaseRole.PRIMARY,
                DatabaseRole.PHYSICAL_STANDBY,
                DatabaseRole.LOGICAL_STANDBY,
                DatabaseRole.SNAPSHOT_STANDBY);
        
        if (!validRoles.contains(dbRole)) {
            return lang.txt("DG_INVALID_ROLE",
                    dbRole,
                    prefix);
        }
        
        // DEPLOY is matched by identity and analyze through isAnalyze; any other mode fails this
        // test for a physical standby.
        boolean isAnalyzeOrDeploy = deployMode == DeployMode.DEPLOY || deployMode.isAnalyze();
        // A physical standby can only be processed in analyze or deploy
        // mode.
        if (dbRole == DatabaseRole.PHYSICAL_STANDBY && !isAnalyzeOrDeploy) {
            return lang.txt("DG_INVALID_ROLE_OPTION",
                    deployMode.userDeployMode(),
                    dbRole,
                    prefix);
        }
        
        // Supported work options for PHYSICAL STANDBY in deploy mode
        // are NORMAL and UNPLUGRELOCATE.
        if (dbRole == DatabaseRole.PHYSICAL_STANDBY
                && deployMode == DeployMode.DEPLOY
                && workOption != WorkOption.normal
                && workOption != WorkOption.unplugRelocate) {
            return lang.txt("DG_WORK_OPTION_IS_NOT_SUPPORTED",
                    workOption,
                    prefix);
        }
        
        return null;
    }

    /**
     * Rewrites the work option for a physical standby outside ANALYZE: anything but unplugRelocate
     * becomes standbyDeploy. Example: a physical standby under DEPLOY with normal returns
     * standbyDeploy, and a primary under DEPLOY with normal keeps normal.
     */
    protected WorkOption adjustWorkOptionForStandby(DatabaseRole dbRole,
            DeployMode deployMode,
            WorkOption workOption) {
        
        // For non standby databases nothing needs to be done.
        if (dbRole != DatabaseRole.PHYSICAL_STANDBY) {
            return workOption;
        }
        
        // Analyze mode keeps the work option as it is.
        if (deployMode == DeployMode.ANALYZE) {
            return workOption;
        }
        
        // If it is unplug relocate, we do not do anything special, just
        // continue to treat this as regular unplug relocate operation.
        if (workOption == WorkOption.unplugRelocate) {
            return workOption;
        }
        
        return WorkOption.standbyDeploy;
    }

    /**
     * Reports Active Data Guard only for a standbyDeploy option with runRu exactly YES. Only then
     * is the source queried through verifyDataGuardOnActiveDataGuard, so every other case makes no
     * database call.
     */
    protected boolean isStandbyActiveDataGuard(WorkOption workOption,
            String runRu,
            UpgradeSourceDBValidator sourceDBValidator,
            String oracleSid,
            String prefix) {

        if (!workOption.isStandbyDeploy()) {
            return false;
        }

        if (!runRu.equals("YES")) {
            return false;
        }

        boolean isActiveDataGuard = sourceDBValidator.verifyDataGuardOnActiveDataGuard(oracleSid, prefix);

        return isActiveDataGuard;
    }

    /**
     * Fetches standby unique names only when rawManageStandbysClause is set, the source version is
     * at least Version.V19, a Data Guard configuration was found and the source is PRIMARY. Any
     * failed condition yields an immutable empty list. Example: a PHYSICAL_STANDBY source with the
     * clause set gets the empty list.
     */
    protected List<String> getStandbyForDetails(String version,
            String rawManageStandbysClause,
            boolean isDgConfigurationEnabled,
            DatabaseRole dbRole,
            UpgradeSourceDBValidator sourceDBValidator,
            String prefix) {
        
        boolean getStandbys = !rawManageStandbysClause.equals("N/A")
                && UpgradeUtilities.cmpVersions(version, Version.V19) >= 0
                && isDgConfigurationEnabled
                && dbRole == DatabaseRole.PRIMARY;
        
        final List<String> standbyDbList;
        if (getStandbys) {
            // only if the parameter is set. If it does not exist or is not set none of the datasource
            // calls are needed, as we will not need to validate that.
            standbyDbList = sourceDBValidator.getDatabaseUniqueNamesForStandby(prefix);
        } else {
            standbyDbList = Collections.emptyList();
        }
        
        return standbyDbList;
    }
    
}
