/*
 * Builds the one patch-mode main object for the process. newInstance first resets process-wide
 * keystore, job monitor, state and language data and registers the patch options factory. It then
 * runs the constructor, which publishes the object through the static instance field, picks a
 * console-core factory from the gear's config-test flag, and creates a jobs reporter that shares
 * settings, jobsTable and restoreQueue with the base class. getLinks hands the base class the
 * ordered list of configuration steps for patching. If construction fails, the gear's file lock is
 * released before the exception goes on.
 */
package oracle.patch.boot;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.CommonMain;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.ClearRecoveryData;
import oracle.commonx.config.links.CommonLocker;
import oracle.commonx.config.links.ConfigPointersFileCreator;
import oracle.commonx.config.links.ContextFinder;
import oracle.commonx.config.links.GlobalConstants;
import oracle.commonx.config.links.GlobalParametersValidator;
import oracle.commonx.config.links.JavaVersionValidation;
import oracle.commonx.config.links.LoadKeyStore;
import oracle.commonx.config.links.LoadPassword;
import oracle.commonx.config.links.LoadWinCredential;
import oracle.commonx.config.links.LoggerMaker;
import oracle.commonx.config.links.LoginFileCreator;
import oracle.commonx.config.links.PreCreateConfigValues;
import oracle.commonx.config.links.PrefixesCalculator;
import oracle.commonx.config.links.SettingsMaker;
import oracle.commonx.config.links.SystemEnvValidation;
import oracle.commonx.config.links.UserConfigCrafter;
import oracle.commonx.config.links.UserConfigGlobalValidator;
import oracle.commonx.config.links.VersionMatcher;
import oracle.commonx.config.links.WindowsAdminValidation;
import oracle.commonx.config.links.ZipMaker;
import oracle.commonx.config.links.ziplinks.ZipDatapatch;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.PatchSettings;
import oracle.patch.config.PatchSettingsBuilder;
import oracle.patch.config.PatchSettingsGear;
import oracle.patch.config.links.ConfigDBValidations;
import oracle.patch.config.links.DeriveConfigValues;
import oracle.patch.config.links.DownloadAndLocate;
import oracle.patch.config.links.ExecuteConfigQueries;
import oracle.patch.config.links.NoConfigSupport;
import oracle.patch.config.links.PatchOptionsParser;
import oracle.patch.config.links.PatchRulesValidator;
import oracle.patch.config.links.PatchSettingsParser;
import oracle.patch.config.links.PopulatePrefixesWithoutSource;
import oracle.patch.config.links.ProcessConfigQueries;
import oracle.patch.config.links.ReadAutoPatchConfigFile;
import oracle.patch.config.links.SetExecutionEnvs;
import oracle.patch.config.links.ValidateConfigParameters;
import oracle.patch.config.links.ValidateTargetHome;
import oracle.patch.console.AutoPatchCore;
import oracle.patch.dispatcher.def.PatchJobDefinition;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.patch.updater.ValidateGoldImage;
import oracle.upgrade.autoupgrade.console.Core;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.utils.collector.state.StateKeeper;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;

/**
 * The entrance point for AutoPatch commands
 *
 * It starts the console
 */
public final class AutoPatchMain extends CommonMain<PatchJob, PatchSettings, PatchSettingsGear> {
    /**
     * Set by the constructor once the base constructor has returned, and read through getInstance.
     * It stays null, or keeps an earlier run's object, if the base constructor throws.
     */
    private static AutoPatchMain instance = null;

    /**
     * Runs on every createCore call, so each call makes a new core. The lambda reads settings,
     * cmdQueue and logger from this object when it runs, not when it is built.
     */
    private final Supplier<Core<?, ?>> coreSupplier;
    public final JobsReporter<PatchStage, PatchContext, PatchJob> jobsReporter;
    /**
     * Starts empty, and nothing in this class adds to it.
     */
    public final Map<PatchJob, PatchJobDefinition> jobDefinitions = new HashMap<>();

    /**
     * Launches the settings link to load the settings
     * If successful, loads the Core creator
     *
     * @param gear the parameter to be used in the current run
     * @param args command line arguments
     */
    @SuppressWarnings("checkstyle:InnerAssignment")
    private AutoPatchMain(PatchSettingsGear gear, String args[]) {
        super(gear, args);
        instance = this;
        // Copied into a local so the lambda keeps the flag value read at construction rather than
        // querying the gear again.
        boolean isConfigTest = gear.isConfigTest();
        // A config test gets a SilentCore that ignores commands; otherwise an AutoPatchCore is built
        // from the logger field.
        this.coreSupplier = () -> isConfigTest ? new SilentCore<>(settings, cmdQueue, logger) : new AutoPatchCore(logger);
        // Passes PENDING, COMPLETED and job_was_restored as the patch-specific stage and context
        // values the shared reporter works with.
        this.jobsReporter = new JobsReporter<>(settings,
                                               jobsTable,
                                               restoreQueue,
                                               PatchStage.PENDING,
                                               PatchStage.COMPLETED,
                                               PatchContext.job_was_restored);
        // Stores the same object in the base-class field, so base code and the typed public field here
        // refer to one reporter.
        super.jobsReporter = this.jobsReporter;
    }

    /**
     * Creates and initializes an instance of the {@link oracle.patch.boot.AutoPatchMain}
     *
     * @param gear the configuration for this instance
     * @param args the command line arguments
     * @return the {@link oracle.patch.boot.AutoPatchMain} instance
     */
    public static AutoPatchMain newInstance(PatchSettingsGear gear, String[] args) {

        // Try to get configuration settings
        // Taken before the resets, so the logged APM_CONFIG_PERF value covers resets plus
        // construction, in milliseconds.
        LocalDateTime startTime = LocalDateTime.now();
        BootSettings.setOptions(PatchOptions::newInstance);

        // reset all singletons between individual runs
        // Static resets, so a repeated call in the same JVM does not see keystore, monitor, state or
        // dictionary data left by an earlier run.
        KeyStore.reset();
        JobsMonitor.reset();
        StateKeeper.reset();
        Language.resetDictionaries();

        // PatchBoot.main passes null, which gets a default gear.
        PatchSettingsGear newGear = gear != null ? gear : new PatchSettingsGear();

        try {
            // The result is not kept here, because the constructor has already stored itself in
            // instance, which the following lines read.
            new AutoPatchMain(newGear, args);
            instance.logger.info(instance.lang.entxt("APM_CONFIG_PERF",
                                                     ChronoUnit.MILLIS.between(startTime, LocalDateTime.now())));
            return instance;
        }
        catch (Exception e) {
            // Releases the gear's file lock and lock file so a failed start does not leave it held, then
            // rethrows the same exception. Only Exception is caught; an Error skips the release.
            releaseLock(newGear.getFileLock(), newGear.getLockFile());
            throw e;
        }
    }

    /**
     * Gets an instance of the {@link oracle.patch.boot.AutoPatchMain}
     *
     * @return the instance of the {@link oracle.patch.boot.AutoPatchMain}
     */
    public static AutoPatchMain getInstance() {
        return instance;
    }

    /**
     * Returns the live base-class map, not a copy.
     */
    public Map<Integer, PatchJob> getJobsTable() {
        return jobsTable;
    }


    /**
     * Creates the Patch core tool
     *
     * @param logger the logger to use
     *
     * @return the AutoPatchCore instance, or a silent core when running a config test
     *
     * The logger argument is ignored; the supplier chosen in the constructor decides which core is
     * built.
     */
    @Override
    public Core<?, ?> createCore(UpgLogger logger) {
        return coreSupplier.get();
    }

    /**
     * Gets the list of links that will be used to initialize the tool
     *
     * @return the list of links that will be used to initialize the tool
     */
    @Override
    protected List<CLILink<PatchSettingsGear>> getLinks() {
        // The order is significant and a new list of new link objects is built each call. For example,
        // LoadKeyStore and LoadPassword appear twice: with true before the configuration queries, and
        // with false after SettingsMaker. PatchRulesValidator and ValidateTargetHome come last, after
        // DownloadAndLocate. ContextFinder receives jobsTable, PatchSettings::setInstance and a
        // factory that builds ClearRecoveryData with PENDING.
        return Arrays.asList(
                // identify mode of operation, validate gear state
                new PatchOptionsParser(args),
                new NoConfigSupport(),
                // preliminary settings and validations
                new PreCreateConfigValues<>(),
                new GlobalConstants<>(),

                new ZipMaker<>(new ZipDatapatch<>(), ZipMaker.getEmptyZipLink()),
                new CommonLocker<>(),
                new ConfigPointersFileCreator<>(),

                new LoggerMaker<>(args),
                new JavaVersionValidation<>(),
                new SystemEnvValidation<>(),
                new WindowsAdminValidation<>(),
                new ContextFinder<>(jobsTable, PatchSettings::setInstance,
                                    (gear, jt) -> new ClearRecoveryData<>(jt, gear, PatchStage.PENDING)),
                new VersionMatcher<>(),
                new PatchSettingsParser() ,
                new LoginFileCreator<>(),
                new PopulatePrefixesWithoutSource(),
                new UserConfigGlobalValidator<>(null),
                new LoadWinCredential<>(),
                new PrefixesCalculator<>(PatchConfigBuilder::new),
                new ReadAutoPatchConfigFile(),

                // validations, query running and derivation of config settings
                ValidateConfigParameters.initialValidations(),

                new GlobalParametersValidator<>(),
                DeriveConfigValues.beforeQueries(),
                new SetExecutionEnvs(),

                // password and DB connection
                new LoadKeyStore<>(true),
                new LoadPassword<>(true),
                new ExecuteConfigQueries(),
                new ProcessConfigQueries(),

                // validations, query running and derivation of config settings
                DeriveConfigValues.afterQueries(),
                ValidateConfigParameters.finalValidations(),
                new ValidateGoldImage(),

                new UserConfigCrafter<>(),
                new ConfigDBValidations(),

                // get the master password from the keystore
                new SettingsMaker<>(new PatchSettingsBuilder(), PatchSettings::getInstance),
                new LoadKeyStore<>(false),
                new LoadPassword<>(false),

                new DownloadAndLocate(),
                new PatchRulesValidator(PatchSettings::getInstance),
                new ValidateTargetHome()
        );
    }



}
