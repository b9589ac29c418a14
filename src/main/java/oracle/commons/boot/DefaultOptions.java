/*
 * Supplies a minimal UtilityOptions binding for DefaultConfig, DefaultStage and DefaultContext. A
 * handful of methods return fixed, inert values: no utility, two language resource bases, no CLI
 * options, a do-nothing job monitor, a BoringExaminer, a supplier that picks the source database,
 * a fresh DefaultBackboneProgress, and empty or false answers. Every other method throws at once,
 * so a caller holding this object may only use the inert methods. No state is kept; each call
 * builds its result anew.
 */
package oracle.commons.boot;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import oracle.commons.config.CliOption;
import oracle.commons.config.CommonSettings;
import oracle.commons.config.MonitorType;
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

public class DefaultOptions implements UtilityOptions<DefaultConfig, DefaultStage, DefaultContext> {
    @Override
    public Optional<Utility> getUtility() {
        // Empty rather than null, so callers can branch with isPresent without a null check; no
        // Utility constant stands behind these options.
        return Optional.empty();
    }

    @Override
    public List<String> getDefaultLangResources() {
        // Generic texts are listed before the customised ones, and Arrays.asList gives a
        // fixed-size list, so callers that try to add to it get UnsupportedOperationException.
        return Arrays.asList("/resources/commons/lang/text", "/resources/commons/lang/text_cust");
    }

    @Override
    public CliOption[] getAllCliOptions() {
        // A zero-length array instead of null lets callers loop over the options with no special
        // case.
        return new CliOption[0];
    }

    @Override
    public JobFlowController<DefaultConfig, ?> getFlowController(int jobId, UpgLogger logger, Cmd cmd) {
        // Throws IllegalStateException without a message; the same pattern marks each operation
        // these options do not support.
        throw new IllegalStateException();
    }

    @Override
    public void stopJobsOnRemoteNodes(CommonJob<DefaultStage, DefaultContext, ?> job, UpgLogger logger) {
        throw new IllegalStateException();
    }

    @Override
    public Optional<AbstractJobMonitor<?, ?>> getJobMonitor(MonitorType monitorType, CommonSettings<?, ?, ?> settings) {
        // Ignores both arguments and always returns a present monitor, although the interface
        // allows an empty one.
        return Optional.of(new DoNothingMonitor());
    }

    @Override
    public Optional<DefaultStage> getLsjStageFilterEnum(String cmd) {
        // DefaultStage has no constants, so no stage could be returned here even if this did not
        // throw.
        throw new IllegalStateException();
    }

    @Override
    public Optional<GroupProcessor> getGroupProcessing(PasswordGroup group, KeyStoreManager keyStoreManager,
                                                       List<? extends CommonConfig> configList, UpgLogger logger) {
        throw new IllegalStateException();
    }

    @Override
    public Directory getPreActionDirectory() {
        throw new IllegalStateException();
    }

    @Override
    public Directory getPostActionDirectory() {
        throw new IllegalStateException();
    }

    @Override
    public Examiner getExaminer() {
        return new BoringExaminer();
    }

    @Override
    public int getNumOfPdbsToRun(CommonConfig config, UpgLogger logger) {
        throw new IllegalStateException();
    }

    @Override
    public String getPdbNameBasedOnCurrentStage(CommonConfig config, Container container) {
        throw new IllegalStateException();
    }

    @Override
    public Supplier<ExecutionEnv.SelectDB> getSmartSelectSupplier(CommonConfig config, DefaultStage stage) {
        // The supplier ignores config and stage, and yields SOURCE on each call.
        return () -> ExecutionEnv.SelectDB.SOURCE;
    }

    @Override
    public ISteadyDataOptions<DefaultStage> getSteadyDataOptions(DefaultConfig config) {
        throw new IllegalStateException();
    }

    @Override
    public DefaultStage getCommonStage(StageMapper.CommonStage stage) {
        // As with the stage filter, the empty DefaultStage enum leaves no value to map a common
        // stage onto.
        throw new IllegalStateException();
    }

    @Override
    public DefaultContext getCommonContext(ContextMapper.CommonContext context) {
        throw new IllegalStateException();
    }

    @Override
    public IBackboneProgress<DefaultStage> getBackboneProgress(CommonBackBone<DefaultStage, DefaultContext, ?> backbone) {
        // The backbone argument is not read; a new DefaultBackboneProgress is built per call.
        return new DefaultBackboneProgress();
    }

    @Override
    public boolean filterByCommonScope(DefaultConfig config, CommonRunScope runScope) {
        throw new IllegalStateException();
    }

    @Override
    public List<Validable<DefaultConfig>> getValidations(UpgLogger logger, ExecutionEnv env) {
        throw new IllegalStateException();
    }

    @Override
    public ResourceBundle getBundle(ResourceKey key, String... formats) {
        // Unlike the other unsupported calls this throws IllegalArgumentException carrying the
        // key's name, so the failing key shows in the message; a null key gives
        // NullPointerException from key.name() instead.
        throw new IllegalArgumentException(key.name());
    }

    @Override
    public String targetPdbName(DefaultConfig uc, Container container, CommonJob<?, ?, ?> job) {
        throw new IllegalStateException();
    }

    @Override
    public boolean isKeepSourcePdb(DefaultConfig uc, Container container) {
        // False for every config and container.
        return false;
    }

    @Override
    public Optional<AbstractPasswordInfo<DefaultConfig>> analyzeTargetCDB(KeyStore keyStore, BasicTdeInfo tdeInfo, List<TDEPasswordInfo> sourcePwInfoList, UpgLogger logger) {
        throw new IllegalStateException();
    }

    @Override
    public Optional<AbstractPasswordInfo<DefaultConfig>> analyzeSource(KeyStore keyStore, BasicTdeInfo tdeInfo, UpgLogger logger) {
        throw new IllegalStateException();
    }

    @Override
    public List<Path> getPathsToNotProtect() {
        // Collections.emptyList is immutable, so callers cannot add paths to it.
        return Collections.emptyList();
    }
}
