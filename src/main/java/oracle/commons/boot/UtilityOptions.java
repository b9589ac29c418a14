/*
 * Defines the contract through which shared code asks a utility for its behaviour: resources, CLI
 * options, job flow and monitoring, stage and context mapping, PDB naming, validations and
 * keystore analysis. The three type parameters tie one config class, one stage enum and one
 * context enum together, so each implementation answers only for its own kinds. StageMapper
 * reaches an implementation through BootSettings.getOptions, and DefaultOptions is one
 * implementation, which supports only a few of these calls and throws on the rest.
 */
package oracle.commons.boot;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import oracle.commons.config.CliOption;
import oracle.commons.config.CommonSettings;
import oracle.commons.config.MonitorType;
import oracle.commons.examiner.Examiner;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.Directory;
import oracle.commons.pojo.IBackboneProgress;
import oracle.commons.pojo.ISteadyDataOptions;
import oracle.commons.pojo.ResourceKey;
import oracle.commonx.config.jvalid.Validable;
import oracle.commonx.jobManager.monitor.AbstractJobMonitor;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.autoupgrade.utils.security.keystore.AbstractPasswordInfo;
import oracle.upgrade.autoupgrade.utils.security.keystore.BasicTdeInfo;
import oracle.upgrade.autoupgrade.utils.security.keystore.GroupProcessor;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStoreManager;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;
import oracle.upgrade.autoupgrade.utils.security.keystore.TDEPasswordInfo;
import oracle.upgrade.commons.dbinspector.checks.CommonRunScope;

/**
 * STAGE and CONTEXT are bound as Enum<STAGE> and Enum<CONTEXT>, so each must be an enum type, and
 * implementations map CommonStage and CommonContext onto their own constants.
 */
public interface UtilityOptions<CONFIG extends CommonConfig, STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>> {

    /**
     * Each utility option set should indicate what utility it belongs to
     * @return utility
     */
    Optional<Utility> getUtility();

    List<String> getDefaultLangResources();

    CliOption[] getAllCliOptions();

    JobFlowController<CONFIG, ?> getFlowController(int jobId, UpgLogger logger, Cmd cmd);

    void stopJobsOnRemoteNodes(CommonJob<STAGE, CONTEXT, ?> job, UpgLogger logger);

    /**
     * Job monitor may be not-present (empty optional).
     *
     * @param monitorType monitor type
     * @param settings user settings
     * @return overridable monitor - optional
     */
    Optional<AbstractJobMonitor<?, ?>> getJobMonitor(MonitorType monitorType, CommonSettings<?, ?, ?> settings);

    /**
     * Returns Optional, so a command string with no matching stage can yield empty instead of
     * null.
     */
    Optional<STAGE> getLsjStageFilterEnum(String cmd);

    Optional<GroupProcessor> getGroupProcessing(PasswordGroup group, KeyStoreManager keyStoreManager, List<? extends CommonConfig> configList, UpgLogger logger);

    Directory getPreActionDirectory();

    Directory getPostActionDirectory();

    Examiner getExaminer();

    int getNumOfPdbsToRun(CommonConfig config, UpgLogger logger);

    String getPdbNameBasedOnCurrentStage(CommonConfig config, Container container);

    /**
     * Returns a Supplier, so the choice of database is made when the caller invokes it rather than
     * when this method runs; DefaultOptions always yields SOURCE.
     */
    Supplier<ExecutionEnv.SelectDB> getSmartSelectSupplier(CommonConfig config, STAGE stage);

    ISteadyDataOptions<STAGE> getSteadyDataOptions(CONFIG config);

    /**
     * May return null: StageMapper.getCommonStageO wraps the result with ofNullable, and
     * StageMapper.getCommonStage then throws IllegalArgumentException naming the stage.
     */
    STAGE getCommonStage(StageMapper.CommonStage stage);
    CONTEXT getCommonContext(ContextMapper.CommonContext context);

    IBackboneProgress<STAGE> getBackboneProgress(CommonBackBone<STAGE, CONTEXT, ?> backbone);

    boolean filterByCommonScope(CONFIG config, CommonRunScope runScope);

    List<Validable<CONFIG>> getValidations(UpgLogger logger, ExecutionEnv env);

    /**
     * formats is varargs, so callers may pass none; DefaultOptions throws for every key.
     */
    ResourceBundle getBundle(ResourceKey key, String... formats);

    String targetPdbName(CONFIG uc, Container container, CommonJob<?, ?, ?> job);

    boolean isKeepSourcePdb(CONFIG uc, Container container);

    Optional<AbstractPasswordInfo<CONFIG>> analyzeTargetCDB(KeyStore keyStore, BasicTdeInfo tdeInfo, List<TDEPasswordInfo> sourcePwInfoList, UpgLogger logger);

    Optional<AbstractPasswordInfo<CONFIG>> analyzeSource(KeyStore keyStore, BasicTdeInfo tdeInfo, UpgLogger logger);

    /**
     * DefaultOptions returns an immutable empty list here.
     */
    List<Path> getPathsToNotProtect();

}
