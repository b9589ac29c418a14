/*
 * Gives the patch-specific answers to the shared UtilityOptions callbacks: language resources, CLI
 * options, flow controller, job monitors, password-group processors, stage and context mapping,
 * validations and resource bundles. AutoPatchMain registers newInstance as the options factory,
 * and each construction resets AutoPatchExaminer, so each start gets a fresh examiner. Several
 * methods read singletons at call time (AutoPatchMain.getInstance, PatchSettings.getInstance,
 * Settings.getInstance), so they depend on those being set by then. Many callbacks return fixed
 * answers: there is no remote-node stop, every config passes the common-scope filter, source PDBs
 * are never kept, and target CDB analysis is always empty.
 */
package oracle.patch.boot;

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
import oracle.commons.examiner.Examiner;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.Directory;
import oracle.commons.pojo.IBackboneProgress;
import oracle.commons.pojo.ISteadyDataOptions;
import oracle.commons.pojo.ResourceKey;
import oracle.commonx.config.jvalid.Validable;
import oracle.commonx.jobManager.monitor.AbstractJobMonitor;
import oracle.commonx.jobManager.monitor.DeployTypeMon;
import oracle.commonx.jobManager.monitor.DoNothingMonitor;
import oracle.commonx.jobManager.monitor.RestoreMon;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecutionEnv;
import oracle.patch.config.PatchCliOption;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettings;
import oracle.patch.config.PatchSettingsGear;
import oracle.patch.config.links.PatchRulesValidator;
import oracle.patch.dbinspector.PatchSteadyDataOptions;
import oracle.patch.dispatcher.PatchBackboneProgress;
import oracle.patch.jobManager.PatchFlowController;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchDirectory;
import oracle.patch.pojo.PatchStage;
import oracle.patch.pojo.PatchSysParameter;
import oracle.patch.reporting.examiner.AutoPatchExaminer;
import oracle.patch.utils.security.keystore.PatchPasswordInfoSource;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.dbupgrade.PDBUpgUtils;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.autoupgrade.utils.security.keystore.AbstractPasswordInfo;
import oracle.upgrade.autoupgrade.utils.security.keystore.AruGroupProcessor;
import oracle.upgrade.autoupgrade.utils.security.keystore.BasicTdeInfo;
import oracle.upgrade.autoupgrade.utils.security.keystore.GroupProcessor;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStoreManager;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroupProcessor;
import oracle.upgrade.autoupgrade.utils.security.keystore.RmanGroupProcessor;
import oracle.upgrade.autoupgrade.utils.security.keystore.TDEGroupProcessor;
import oracle.upgrade.autoupgrade.utils.security.keystore.TDEPasswordInfo;
import oracle.upgrade.commons.dbinspector.checks.CommonRunScope;

public class PatchOptions
  implements
    UtilityOptions<PatchConfig,PatchStage,PatchContext>
{

  /**
   * Package-private; resetting here is what makes getExaminer return this run's examiner.
   */
  PatchOptions()
  { AutoPatchExaminer.reset(); }

  public static PatchOptions newInstance()
  { return new PatchOptions(); }

  @Override
  public Optional<Utility> getUtility()
  { return Optional.of(Utility.AUTOPATCH); }

  @Override
  public List<String> getDefaultLangResources()
  {
    // Commons resources come before autopatch ones, each base text followed by its _cust variant,
    // with the error messages last.
    return Arrays.asList("/resources/commons/lang/text","/resources/commons/lang/text_cust",
      "/resources/autopatch/lang/text","/resources/autopatch/lang/text_cust",
      "/resources/autopatch/error_mgtm/errors");
  }

  @Override
  public CliOption[] getAllCliOptions()
  { return PatchCliOption.values(); }

  @Override
  public JobFlowController<PatchConfig,?> getFlowController(int jobId, UpgLogger logger, Cmd cmd)
  { return new PatchFlowController(jobId,logger,cmd); }

  @Override
  public void stopJobsOnRemoteNodes(CommonJob<PatchStage,PatchContext,?> job, UpgLogger logger)
  {
    // not applicable
  }

  @Override
  public Optional<AbstractJobMonitor<?,?>> getJobMonitor(MonitorType monitorType,
   CommonSettings<?,?,?> settings)
  {
    // Null before AutoPatchMain's constructor has set instance; then every monitor type gets a
    // DoNothingMonitor.
    final AutoPatchMain main = AutoPatchMain.getInstance();
    if (main == null) {
      return Optional.of(new DoNothingMonitor());
    }
    // The settings must be PatchSettings, or this cast throws ClassCastException.
    final PatchSettings patchSettings = (PatchSettings)settings;
    final AbstractJobMonitor<?,?> jobsMonitor;
    switch (monitorType) {
      case DEPLOY:
        // The deploy monitor takes its retry count and sleep from the heartbeat system parameters,
        // and uses RESTORE as its stage.
        jobsMonitor = new DeployTypeMon<>(main.jobsReporter,patchSettings,
          main.cmdQueue,main.jobsTable,PatchStage.RESTORE,
          PatchSysParameter.HEARTBEAT_HEARTBEAT_RETRIES,
          PatchSysParameter.HEARTBEAT_HEARTBEAT_SLEEP,true);
        break;
      case RESTORE:
        jobsMonitor = new RestoreMon<>(main.jobsReporter,patchSettings,
          main.cmdQueue,main.jobsTable,PatchStage.RESTORE);
        break;
      case NONE:
        jobsMonitor = new DoNothingMonitor();
        break;
      default:
        // Any other monitor type becomes an empty Optional through ofNullable.
        jobsMonitor = null;
        break;
    }
    return Optional.ofNullable(jobsMonitor);
  }

  @Override
  public Optional<PatchStage> getLsjStageFilterEnum(String cmd)
  {
    // Plain substring tests, checked in order. "lsj -p" gives PENDING and "lsj -f" gives
    // COMPLETED. A command containing both flags gives PENDING, and one with neither gives no
    // filter.
    if (cmd.contains("-p")) {
      return Optional.of(PatchStage.PENDING);
    }
    if (cmd.contains("-f")) {
      return Optional.of(PatchStage.COMPLETED);
    }
    return Optional.empty();
  }

  @Override
  public Optional<GroupProcessor> getGroupProcessing(PasswordGroup group,
   KeyStoreManager keyStoreManager, List<? extends CommonConfig> configList, UpgLogger logger)
  {
    final GroupProcessor processor;
    switch (group) {
      // TDE takes config entries from the PatchSettings singleton, not from configList. PWD and
      // RMAN use configList, and MOS uses neither.
      case TDE:
        processor = new TDEGroupProcessor(keyStoreManager,
          PatchSettings.getInstance().getConfigEntries(),logger);
        break;
      case PWD:
        processor = new PasswordGroupProcessor(keyStoreManager,configList,logger);
        break;
      case MOS:
        processor = new AruGroupProcessor(keyStoreManager,logger);
        break;
      case RMAN:
        processor = new RmanGroupProcessor(keyStoreManager,configList,logger);
        break;
      default:
        // Groups without a patch processor get no processing.
        return Optional.empty();
    }
    return Optional.of(processor);
  }

  @Override
  public Directory getPreActionDirectory()
  { return PatchDirectory.PREACTION_DIR; }

  @Override
  public Directory getPostActionDirectory()
  { return PatchDirectory.POSTACTION_DIR; }

  @Override
  public Examiner getExaminer()
  { return AutoPatchExaminer.getInstance(); }

  /**
   * The logger is unused; the count comes only from the config.
   */
  @Override
  public int getNumOfPdbsToRun(CommonConfig config, UpgLogger logger)
  { return PDBUpgUtils.calculateParallelPdbUpgrades(config); }

  /**
   * The PDB name is the container's own name whatever the stage; targetPdbName does the same.
   */
  @Override
  public String getPdbNameBasedOnCurrentStage(CommonConfig config, Container container)
  { return container.getName(); }

  /**
   * stage.isPre() is evaluated on each get: pre stages select SOURCE, all others TARGET. The
   * config is not used.
   */
  @Override
  public Supplier<ExecutionEnv.SelectDB> getSmartSelectSupplier(CommonConfig config, PatchStage stage)
  { return () -> stage.isPre() ? ExecutionEnv.SelectDB.SOURCE : ExecutionEnv.SelectDB.TARGET; }

  @Override
  public ISteadyDataOptions<PatchStage> getSteadyDataOptions(PatchConfig config)
  { return new PatchSteadyDataOptions(config); }

  @Override
  public PatchStage getCommonStage(StageMapper.CommonStage stage)
  {
    // Returns the first PatchStage whose isSameAs matches; if none matches, throws
    // IllegalArgumentException carrying the common stage name.
    return Arrays.stream(PatchStage.values())
      .filter(s -> s.isSameAs(stage))
      .findFirst().orElseThrow(() -> new IllegalArgumentException(stage.name()));
  }

  @Override
  public PatchContext getCommonContext(ContextMapper.CommonContext context)
  {
    // Same first-match rule for contexts, throwing with the common context name when none matches.
    return Arrays.stream(PatchContext.values())
      .filter(c -> c.isSameAs(context))
      .findFirst().orElseThrow(() -> new IllegalArgumentException(context.name()));
  }

  @Override
  public IBackboneProgress<PatchStage> getBackboneProgress(
    CommonBackBone<PatchStage,PatchContext,?> backbone)
  { return new PatchBackboneProgress(backbone); }

  @Override
  public boolean filterByCommonScope(PatchConfig config, CommonRunScope scope)
  { return true; }

  @Override
  public List<Validable<PatchConfig>> getValidations(UpgLogger logger, ExecutionEnv env)
  {
    // Builds a standalone gear, not the running main's, carrying the logger and the deploy mode
    // from the Settings singleton. The SQL file directory is set only when the environment has
    // SQLPATH.
    final PatchSettingsGear gear = new PatchSettingsGear();
    gear.setLogger(logger);
    gear.setDeployMode(Settings.getInstance().getDepMode());
    env.getEnvValue(ExecutionEnv.EnvVar.SQLPATH).ifPresent(gear::setSqlFileDir);
    // A new validator per call; it reads settings lazily through PatchSettings::getInstance.
    return new PatchRulesValidator(PatchSettings::getInstance).getValidations(gear);
  }

  @Override
  public ResourceBundle getBundle(ResourceKey bundle, String... formats)
  {
    final String resource;
    switch (bundle) {
      case BUILD_INFO:
        resource = "resources.autopatch.build_info";
        break;
      case CHECK_MESSAGES:
        resource = "resources.autopatch.checks.check_messages";
        break;
      case COMPONENTS:
        // COMPONENTS and PARAMETERS need at least one format argument, appended as a suffix; for
        // example "_a" gives resources.autopatch.checks.components_a. With no argument, formats[0]
        // throws ArrayIndexOutOfBoundsException.
        resource = String.format("resources.autopatch.checks.components%s",formats[0]);
        break;
      case PARAMETERS:
        resource = String.format("resources.autopatch.checks.parameters%s",formats[0]);
        break;
      case PFILE_CHANGES:
        resource = "resources.autopatch.templates.mandatory_pfile_changes";
        break;
      case ORACLE_USER_ROLES:
        resource = "resources.autopatch.checks.oracle_users_roles";
        break;
      case RELEASE_CONSTANTS:
        // This one bundle is taken from the preupgrade resources rather than autopatch.
        resource = "resources.preupgrade.config.release_constants";
        break;
      default:
        throw new IllegalArgumentException(bundle.name());
    }
    // Loads for the default locale; a missing bundle throws MissingResourceException.
    return ResourceBundle.getBundle(resource);
  }

  @Override
  public String targetPdbName(PatchConfig config, Container container, CommonJob<?,?,?> job)
  { return container.getName(); }

  @Override
  public boolean isKeepSourcePdb(PatchConfig config, Container container)
  { return false; }

  @Override
  public Optional<AbstractPasswordInfo<PatchConfig>> analyzeTargetCDB(KeyStore keyStore,
   BasicTdeInfo tdeInfo, List<TDEPasswordInfo> sourcePwInfoList, UpgLogger logger)
  { return Optional.empty(); }

  @Override
  public Optional<AbstractPasswordInfo<PatchConfig>> analyzeSource(KeyStore keyStore,
   BasicTdeInfo tdeInfo, UpgLogger logger)
  { return Optional.of(PatchPasswordInfoSource.analyzeSource(keyStore,tdeInfo,logger)); }

  @Override
  public List<Path> getPathsToNotProtect()
  { return Collections.singletonList(PatchSettings.getInstance().getExtractedPatchPath()); }
}
