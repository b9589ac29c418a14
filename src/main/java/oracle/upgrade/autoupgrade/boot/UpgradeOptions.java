/*
 * Supplies the AutoUpgrade-specific answers that the shared boot and job framework asks for
 * through UtilityOptions: language resources, CLI options, flow controllers, job monitors,
 * keystore group processors, pre/post action directories, resource bundles, stage and context
 * mappings and validation rules. Most methods build a new object on each call. Several methods
 * read the UpgradeSettings singleton, so they need settings that have already been built. Methods
 * taking a CommonConfig resolve it to an UpgradeConfig through getUc, which throws
 * IllegalStateException when no UpgradeConfig is found. The job monitors share the static command
 * queue and jobs table that AutoUpgradeMain's constructor takes from its base class.
 */
package oracle.upgrade.autoupgrade.boot;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import oracle.commons.boot.ContextMapper;
import oracle.commons.boot.StageMapper;
import oracle.commons.boot.Utility;
import oracle.commons.boot.UtilityOptions;
import oracle.commons.config.CliOption;
import oracle.commons.config.CommonSettings;
import oracle.commons.config.MonitorType;
import oracle.commons.config.Settings;
import oracle.commons.context.Constants;
import oracle.commons.examiner.BoringExaminer;
import oracle.commons.examiner.Examiner;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.Directory;
import oracle.commons.pojo.IBackboneProgress;
import oracle.commons.pojo.ISteadyDataOptions;
import oracle.commons.pojo.ResourceKey;
import oracle.commonx.config.jvalid.Validable;
import oracle.commonx.jobManager.monitor.AbstractJobMonitor;
import oracle.commonx.jobManager.monitor.DoNothingMonitor;
import oracle.commonx.jobManager.monitor.RestoreMon;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.config.UpgradeCliOption;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.dbupgrade.DbUpgUtils;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.jobManager.UpgradeFlowController;
import oracle.upgrade.autoupgrade.jobManager.monitor.DeployTypeMonUpgrade;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.progress.ProgressManager;
import oracle.upgrade.autoupgrade.utils.rollback.os.FinishFollowers;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.autoupgrade.utils.schema.UpgradeBackboneProgress;
import oracle.upgrade.autoupgrade.utils.security.keystore.AbstractPasswordInfo;
import oracle.upgrade.autoupgrade.utils.security.keystore.AruGroupProcessor;
import oracle.upgrade.autoupgrade.utils.security.keystore.BasicTdeInfo;
import oracle.upgrade.autoupgrade.utils.security.keystore.GroupProcessor;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStoreManager;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroupProcessor;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordInfoSource;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordInfoTargetCDB;
import oracle.upgrade.autoupgrade.utils.security.keystore.RmanGroupProcessor;
import oracle.upgrade.autoupgrade.utils.security.keystore.TDEGroupProcessor;
import oracle.upgrade.autoupgrade.utils.security.keystore.TDEPasswordInfo;
import oracle.upgrade.commons.config.links.UpgradeRulesValidator;
import oracle.upgrade.commons.dbinspector.checks.CommonRunScope;
import oracle.upgrade.commons.dbinspector.tools.RunScope;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.dbinspector.tools.UpgradeSteadyDataOptions;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class UpgradeOptions implements UtilityOptions<UpgradeConfig, Stage, ContextValues> {

    /**
     * Instances come only from newInstance, which AutoUpgradeMain.newInstance registers with
     * BootSettings.setOptions as a supplier.
     */
    private UpgradeOptions() {
        // hidden
    }

    public static UpgradeOptions newInstance() {
        return new UpgradeOptions();
    }

    @Override
    public Optional<Utility> getUtility() {
        return Optional.of(Utility.AUTOUPGRADE);
    }

    @Override
    public List<String> getDefaultLangResources() {

        // Common resources come before AutoUpgrade ones, and each text base comes before its
        // text_cust counterpart; the caller decides how the entries are combined.
        return Arrays.asList("/resources/commons/lang/text", "/resources/commons/lang/text_cust",
                "/resources/autoupgrade/lang/text", "/resources/autoupgrade/lang/text_cust",
                "/resources/autoupgrade/error_mgtm/errors");
    }

    @Override
    public CliOption[] getAllCliOptions() {
        return UpgradeCliOption.values();
    }

    @Override
    public JobFlowController<UpgradeConfig, ?> getFlowController(int jobId, UpgLogger logger, Cmd cmd) {
        return new UpgradeFlowController(jobId, logger, cmd);
    }

    @Override
    public void stopJobsOnRemoteNodes(CommonJob<Stage, ContextValues, ?> job, UpgLogger logger) {
        // The job is matched to its configuration by Oracle SID through the settings singleton, so
        // settings must already hold that configuration.
        UpgradeConfig uc = UpgradeSettings.getInstance().findConfigFromSID(job.getOracleSid());
        FinishFollowers finishFollowers = new FinishFollowers(uc, logger, job.getJobId());
        finishFollowers.runStep();
    }

    @Override
    public Optional<AbstractJobMonitor<?, ?>> getJobMonitor(MonitorType monitorType, CommonSettings<?, ?, ?> settings) {
        // The cast assumes the caller passes UpgradeSettings; any other CommonSettings type fails
        // here with ClassCastException.
        UpgradeSettings upgradeSettings = (UpgradeSettings) settings;
        AbstractJobMonitor<?, ?> jobsMonitor;
        // DEPLOY and RESTORE monitors both get the shared reporter, queue and jobs table and
        // GRPRESTORE as their stage. Any other monitor type falls to the default and yields an
        // empty Optional.
        switch (monitorType) {
            case DEPLOY:
                jobsMonitor = new DeployTypeMonUpgrade(JobsReporter.getReporter(), upgradeSettings, AutoUpgradeMain.cmdQueue, AutoUpgradeMain.jobsTable, Stage.GRPRESTORE);
                break;
            case RESTORE:
                jobsMonitor = new RestoreMon<>(JobsReporter.getReporter(), upgradeSettings, AutoUpgradeMain.cmdQueue, AutoUpgradeMain.jobsTable, Stage.GRPRESTORE);
                break;
            case NONE:
                jobsMonitor = new DoNothingMonitor();
                break;
            default:
                jobsMonitor = null;
        }
        // Progress state is reset on every call, even when no monitor is returned.
        ProgressManager.reset();
        return Optional.ofNullable(jobsMonitor);
    }

    @Override
    public Optional<Stage> getLsjStageFilterEnum(String cmd) {
        // This is a plain substring test on the whole command, and "-p" is checked first. So "lsj
        // -p" gives SETUP, "lsj -f" gives COMPLETED, "lsj -p -f" gives SETUP, and "lsj" gives
        // empty.
        if (cmd.contains("-p"))
            return Optional.of(Stage.SETUP);
        else if (cmd.contains("-f"))
            return Optional.of(Stage.COMPLETED);
        return Optional.empty();
    }

    @Override
    public Optional<GroupProcessor> getGroupProcessing(PasswordGroup group, KeyStoreManager keyStoreManager, List<? extends CommonConfig> configList, UpgLogger logger) {
        switch (group) {
            case TDE:
                // TDE processing ignores the configList argument and uses every config entry from
                // the settings singleton.
                return Optional.of(new TDEGroupProcessor(keyStoreManager, UpgradeSettings.getInstance().getConfigEntries(), logger));
            case PWD:
                return Optional.of(new PasswordGroupProcessor(keyStoreManager, configList, logger));
            case RMAN:
                return Optional.of(new RmanGroupProcessor(keyStoreManager, configList, logger));
            case MOS:
                // The MOS group needs no configuration list, only the keystore manager and logger.
                return Optional.of(new AruGroupProcessor(keyStoreManager, logger));
            default:
                // unknown group
                return Optional.empty();
        }
    }

    @Override
    public Directory getPreActionDirectory() {
        return UpgradeDirectory.PREUPGRADE_DIR;
    }

    @Override
    public Directory getPostActionDirectory() {
        return UpgradeDirectory.POSTUPGRADE_DIR;
    }

    @Override
    public Examiner getExaminer() {
        return new BoringExaminer();
    }

    @Override
    public int getNumOfPdbsToRun(CommonConfig config, UpgLogger logger) {
        return new DbUpgUtils(getUc(config), logger).getNumOfPdbsToRun();
    }

    @Override
    public String getPdbNameBasedOnCurrentStage(CommonConfig config, Container container) {
        if (container == Constants.CDBROOT_CONTAINER)
            return "CDB$ROOT"; // the root container name does not depend on the stage
        UpgradeConfig uc = getUc(config);
        // The PDB name depends on the job's current stage. If no job exists for this config, an
        // IllegalStateException is thrown before any naming is tried.
        Stage stage = UpgradeUtilities.getJobFromUpgradeConfig(config).orElseThrow(IllegalStateException::new).getStage();
        return uc.getPdbNameFunction(stage).apply(container);
    }

    @Override
    public Supplier<ExecutionEnv.SelectDB> getSmartSelectSupplier(CommonConfig config, Stage stage) {
        // The supplier is lazy. Both the config lookup and the select run only when get() is
        // called, so a missing UpgradeConfig shows up then, not here.
        return () -> UpgradeUtilities.smartExecUpgradeSelect(getUc(config), stage);
    }

    @Override
    public ISteadyDataOptions<Stage> getSteadyDataOptions(UpgradeConfig config) {
        return new UpgradeSteadyDataOptions(getUc(config));
    }

    @Override
    public Stage getCommonStage(StageMapper.CommonStage stage) {
        // Returns the first Stage, in declaration order, whose isSameAs matches. If none matches,
        // it throws IllegalArgumentException carrying the common stage name.
        return Arrays.stream(Stage.values()).filter(s -> s.isSameAs(stage)).findFirst().orElseThrow(() -> new IllegalArgumentException(stage.name()));
    }

    @Override
    public ContextValues getCommonContext(ContextMapper.CommonContext context) {
        // Maps a shared context to the first ContextValues constant that matches, in the same way.
        // An unmatched context throws IllegalArgumentException with its name.
        return Arrays.stream(ContextValues.values()).filter(c -> c.isSameAs(context)).findFirst().orElseThrow(() -> new IllegalArgumentException(context.name()));
    }

    @Override
    public IBackboneProgress<Stage> getBackboneProgress(CommonBackBone<Stage, ContextValues, ?> backbone) {
        return new UpgradeBackboneProgress(backbone);
    }

    @Override
    public boolean filterByCommonScope(UpgradeConfig config, CommonRunScope runScope) {
        // Converts by constant name, so RunScope must declare a constant with the same name as the
        // common scope; otherwise Enum.valueOf throws IllegalArgumentException.
        return UpgradeCheck.filterByScope(config, RunScope.valueOf(runScope.name()));
    }

    @Override
    public List<Validable<UpgradeConfig>> getValidations(UpgLogger logger, ExecutionEnv env) {
        // A fresh gear is built apart from the boot link chain and carries only what the rules
        // need: logger, deploy mode from the Settings singleton, and the SQL file directory when
        // SQLPATH is set.
        UpgradeSettingsGear gear = new UpgradeSettingsGear();
        gear.setLogger(logger);
        gear.setDeployMode(Settings.getInstance().getDepMode());
        env.getEnvValue(ExecutionEnv.EnvVar.SQLPATH).ifPresent(gear::setSqlFileDir);
        // The rules come from the same validator that ends the boot link chain, so checks run here
        // match those applied at startup.
        return new UpgradeRulesValidator(UpgradeSettings::getInstance).getValidations(gear);
    }

    @Override
    public ResourceBundle getBundle(ResourceKey key, String... formats) {
        String resource;
        switch (key) {
            case BUILD_INFO:
                resource = "resources.common.build_info";
                break;
            case CHECK_MESSAGES:
                resource = "resources.preupgrade.config.preupgrade_messages";
                break;
            case COMPONENTS:
                // COMPONENTS and PARAMETERS need at least one format argument, and formats[0] is
                // appended to the base name. For example, "X" gives
                // "resources.preupgrade.config.componentsX". Calling with no formats throws
                // ArrayIndexOutOfBoundsException.
                resource = String.format("resources.preupgrade.config.components%s", formats[0]);
                break;
            case PARAMETERS:
                resource = String.format("resources.preupgrade.config.parameters%s", formats[0]);
                break;
            case PFILE_CHANGES:
                resource = "resources.common.templates.mandatory_pfile_changes";
                break;
            case ORACLE_USER_ROLES:
                resource = "resources.preupgrade.config.oracle_users_roles";
                break;
            case RELEASE_CONSTANTS:
                resource = "resources.preupgrade.config.release_constants";
                break;
            default:
                // Keys with no bundle mapping here are rejected rather than given a default.
                throw new IllegalArgumentException(key.name());
        }
        // ResourceBundle.getBundle throws MissingResourceException when no bundle exists under the
        // built name.
        return ResourceBundle.getBundle(resource);
    }

    @Override
    public String targetPdbName(UpgradeConfig uc, Container container, CommonJob<?, ?, ?> job) {
        // Only an out-of-place upgrade renames. For example, container PDB1 with a configured
        // target name NEWPDB gives NEWPDB, while in place it stays PDB1.
        boolean notInPlaceUpgrade = !uc.getWorkOption().isInPlaceUpgrade();
        return notInPlaceUpgrade ? uc.getPdbOptions(container).getTargetName() : container.getName();
    }

    @Override
    public boolean isKeepSourcePdb(UpgradeConfig config, Container container) {
        // This flag is read from the per-container PDB options, so it can differ between PDBs of
        // the same configuration.
        return config.getPdbOptions(container).isKeepSourcePdb();
    }

    @Override
    public Optional<AbstractPasswordInfo<UpgradeConfig>> analyzeTargetCDB(KeyStore keyStore, BasicTdeInfo tdeInfo, List<TDEPasswordInfo> sourcePwInfoList, UpgLogger logger) {
        // The result is always present. Optional.of throws NullPointerException if the analysis
        // returns null.
        return Optional.of(PasswordInfoTargetCDB.analyzeTargetCDB(keyStore, tdeInfo, sourcePwInfoList, logger));
    }

    @Override
    public Optional<AbstractPasswordInfo<UpgradeConfig>> analyzeSource(KeyStore keyStore, BasicTdeInfo tdeInfo, UpgLogger logger) {
        // The same holds here: source analysis is always reported as present.
        return Optional.of(PasswordInfoSource.analyzeSource(keyStore, tdeInfo, logger));
    }

    private UpgradeConfig getUc(CommonConfig config) {
        // Shared resolution step for the CommonConfig-based methods; a config that does not
        // resolve to an UpgradeConfig is an IllegalStateException.
        return UpgradeUtilities.getUpgradeConfigFromCommonConfig(config).orElseThrow(IllegalStateException::new);
    }

    @Override
    public List<Path> getPathsToNotProtect() { return Collections.emptyList(); }
}
