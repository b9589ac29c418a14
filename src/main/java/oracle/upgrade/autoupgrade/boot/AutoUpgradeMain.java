package oracle.upgrade.autoupgrade.boot;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.CommonMain;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.ClearRecoveryData;
import oracle.commonx.config.links.CommonLocker;
import oracle.commonx.config.links.ConfigPointersFileCreator;
import oracle.commonx.config.links.ContextFinder;
import oracle.commonx.config.links.GlobalConstants;
import oracle.commonx.config.links.JavaVersionValidation;
import oracle.commonx.config.links.LoadKeyStore;
import oracle.commonx.config.links.LoadPassword;
import oracle.commonx.config.links.LoadWinCredential;
import oracle.commonx.config.links.LoggerMaker;
import oracle.commonx.config.links.LoginFileCreator;
import oracle.commonx.config.links.OracleBaseEvaluator;
import oracle.commonx.config.links.PreCreateConfigValues;
import oracle.commonx.config.links.PrefixesCalculator;
import oracle.commonx.config.links.SettingsMaker;
import oracle.commonx.config.links.SystemEnvValidation;
import oracle.commonx.config.links.UserConfigCrafter;
import oracle.commonx.config.links.UserConfigGlobalValidator;
import oracle.commonx.config.links.VersionMatcher;
import oracle.commonx.config.links.WindowsAdminValidation;
import oracle.commonx.config.links.ZipMaker;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsBuilder;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.config.links.DBLinkResolver;
import oracle.upgrade.autoupgrade.config.links.FollowerRemap;
import oracle.upgrade.autoupgrade.config.links.InclusionListResolver;
import oracle.upgrade.autoupgrade.config.links.LoadJobTemplates;
import oracle.upgrade.autoupgrade.config.links.ParameterFileValidator;
import oracle.upgrade.autoupgrade.config.links.PreCreateConfigPreUpgrade;
import oracle.upgrade.autoupgrade.config.links.SourceTargetEvaluation;
import oracle.upgrade.autoupgrade.config.links.StandbyListResolver;
import oracle.upgrade.autoupgrade.config.links.UpgradeGlobalParametersValidator;
import oracle.upgrade.autoupgrade.config.links.UpgradeOptionsParser;
import oracle.upgrade.autoupgrade.config.links.UpgradeSettingsParser;
import oracle.upgrade.autoupgrade.config.links.UserConfigAssembler;
import oracle.upgrade.autoupgrade.config.links.UserConfigRuleValidator;
import oracle.upgrade.autoupgrade.config.links.ziplinks.ZipPFiles;
import oracle.upgrade.autoupgrade.config.links.ziplinks.datapatch.UpgradeZipDatapatch;
import oracle.upgrade.autoupgrade.console.AutoUpgradeCore;
import oracle.upgrade.autoupgrade.console.Core;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobDefinitions;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.collector.state.StateKeeper;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;
import oracle.upgrade.commons.config.links.UpgradeRulesValidator;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public final class AutoUpgradeMain extends CommonMain<UpgradeJob, UpgradeSettings, UpgradeSettingsGear> {
    public static BlockingQueue<String> cmdQueue = new ArrayBlockingQueue<>(1024);
    public static Map<Integer, UpgradeJob> jobsTable = new ConcurrentHashMap<>();
    public static Map<Integer, TaskState> restoreQueue = new HashMap<>();
    public static Map<Integer, TaskState> abortQueue = new HashMap<>();

    private AutoUpgradeMain(String[] args) {
        super(new UpgradeSettingsGear(), args);

        abortQueue = this.stopQueue;
        cmdQueue = super.cmdQueue;
        jobsTable = super.jobsTable;
        restoreQueue = super.restoreQueue;
        JobsReporter.setReporter();
        this.jobsReporter = JobsReporter.getReporter();
    }

    /**
     * Factory static method
     *
     * @param args command line arguments
     * @return instance of {@code AutoUpgradeMain} class
     */
    public static AutoUpgradeMain newInstance(String[] args) {
        BootSettings.setOptions(UpgradeOptions::newInstance);
        KeyStore.reset();
        JobsMonitor.reset();
        StateKeeper.reset();
        Language.resetDictionaries();
        JobDefinitions.reset();
        return new AutoUpgradeMain(args);
    }

    @Override
    public Core<?, ?> createCore(UpgLogger logger) {
        return new AutoUpgradeCore(logger);
    }

    @Override
    protected List<CLILink<UpgradeSettingsGear>> getLinks() {
        return getLinks(this.args, super.jobsTable);
    }


    public static List<CLILink<UpgradeSettingsGear>> getLinks(String[] args, Map<Integer, UpgradeJob> jobsTable) {
        return Arrays.asList(
                new UpgradeOptionsParser(args), // Fill up Options with data from command line
                new PreCreateConfigValues<>(), // Switch to secondary config file, if present
                new PreCreateConfigPreUpgrade(), // Switch to secondary config file, if present
                new GlobalConstants<>(), // Fill up Global Constants (Log_Dir)
                new ZipMaker<>(new ZipPFiles(), new UpgradeZipDatapatch()), // Handle configuration zip files and copy files to correct location
                new CommonLocker<>(), // Lock the directory
                new ConfigPointersFileCreator<>(), // Create configPointers file
                new LoggerMaker<>(args), // Create Logger
                new JavaVersionValidation<>(), // Check Java Version
                new SystemEnvValidation<>(), // Check SYSTEM and ENVIRONMENT (USER) variables
                new WindowsAdminValidation<UpgradeSettingsGear>(),
                new ContextFinder<UpgradeSettingsGear, Stage, UpgradeJob, UpgradeSettings>(jobsTable, UpgradeSettings::setInstance, (gear, jobTable) -> new ClearRecoveryData<>(jobTable, gear, Stage.SETUP)), // Find the context, clean recovery and mark job as the recoverable one
                new VersionMatcher<>(), // Sync config jar version
                new UpgradeSettingsParser(), // Parse Options needed for global operations populate Upgrade
                new LoginFileCreator<>(), // create login files if needed
                new UserConfigGlobalValidator<>(UpgradeConfigParameters.pdbs), // verify pdb names for globals
                new PrefixesCalculator<UpgradeConfigBuilder>(UpgradeConfigBuilder::new), // calculate prefixes for multi-pdb configs
                new OracleBaseEvaluator<>(), // populate orabase for global values
                new LoadKeyStore<>(true), // load keystore data specific for Upgrade (TDE)
                new LoadPassword<>(true), // load passwords before user config details
                new DBLinkResolver(), // identify databases which are part of same DataGuard configuration
                new SourceTargetEvaluation(), // Source evaluation config is needed (Database edition, database version ORACLE USER)
                new LoadWinCredential<>(), // Load credentials from Windows store when they are not defined as secrets
                new InclusionListResolver(),
                new UserConfigAssembler(), // create actual list of configurations (mainly applicable for multiple config files)
                new UpgradeGlobalParametersValidator(), // validate v2 specific global options
                new StandbyListResolver(),
                new FollowerRemap(), // follower remap if needed
                new UserConfigCrafter<>(), // merge configuration options
                new ParameterFileValidator(), // verify values of parameters if relevant
                new UserConfigRuleValidator(), // apply validation rules to config values
                new SettingsMaker<UpgradeSettingsBuilder, UpgradeSettingsGear, UpgradeSettings>(new UpgradeSettingsBuilder(), UpgradeSettings::getInstance), // create Upgrade Settings
                new LoadJobTemplates(),
                new LoadKeyStore<UpgradeSettingsGear>(false), // load keystore data specific to job
                new LoadPassword<UpgradeSettingsGear>(false), // load passwords after user config details
                new UpgradeRulesValidator(UpgradeSettings::getInstance) //config rules for v2
        );
    }
}
