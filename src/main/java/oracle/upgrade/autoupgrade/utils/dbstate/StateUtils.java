package oracle.upgrade.autoupgrade.utils.dbstate;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.ICheckList;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.errors.JobAbortRequest;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.console.cmds.status.StatusUtils;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.reports.ReportFactory;

/**
 * The database inspector helpers of an upgrade job: which containers the checks and fixups of a
 * stage run on, how a container is named once the job has plugged it into the target CDB, where
 * the progress of each stage is kept, which checks run and how their reports are made.
 */
public class StateUtils implements IDbiUtils<UpgradeConfig, Stage, ContextValues, UpgradeJob> {

  private static final String CDB_ROOT = "CDB$ROOT";

  private final UpgradeJob job;
  private final UpgradeConfig uc;
  private final Stage stage;
  private final UpgLogger logger;
  private final Language lang = Language.getInstance();

  private StateUtils(final UpgradeJob job, final UpgradeConfig uc, final Stage stage, final UpgLogger logger) {
    this.job = job;
    this.uc = uc;
    this.stage = stage;
    this.logger = logger;
  }

  /**
   * @param job    the job
   * @param uc     configuration of the job
   * @param stage  the stage the checks or fixups run for
   * @param logger to use for logging
   * @return the inspector helpers of the job for that stage
   */
  public static StateUtils newInstance(final UpgradeJob job, final UpgradeConfig uc, final Stage stage,
                                       final UpgLogger logger) {
    return new StateUtils(job, uc, stage, logger);
  }

  /**
   * The containers the work of a stage runs on: the database itself for a non-CDB (or the PDB it
   * becomes, once converted); for a CDB the root, when included, and the PDBs of the stage.
   *
   * @param uc    configuration of the job
   * @param stage the stage
   * @return the container names
   */
  public static List<String> ucToConNames(final UpgradeConfig uc, final Stage stage) {
    if (!uc.isCdb()) {
      if (uc.getPdbList().isEmpty()) {
        return Collections.singletonList(uc.getSID());
      }
      return uc.getPdbNamesList(stage);
    }
    final List<String> conNames = new ArrayList<>();
    if (uc.isIncludeCDBRoot()) {
      conNames.add(CDB_ROOT);
    }
    conNames.addAll(uc.getPdbNamesList(stage));
    return conNames;
  }

  /**
   * The container that stands for the whole database in a stage: the root of a CDB, the
   * database itself (or the PDB it becomes, once converted) otherwise.
   *
   * @param uc    configuration of the job
   * @param stage the stage
   * @return the container name
   */
  public static String ucToConName(final UpgradeConfig uc, final Stage stage) {
    return Utilities.configToConName(uc, stage);
  }

  /**
   * The name a container takes in the target CDB: the target name given to a PDB (or to a
   * non-CDB converted to a PDB) in the configuration, the same name otherwise.
   *
   * @param uc      configuration of the job
   * @param oraName name of the container in the source database
   * @return the name in the target, empty for no name
   */
  public static Optional<String> translateName(final UpgradeConfig uc, final String oraName) {
    if (oraName == null || oraName.trim().isEmpty()) {
      return Optional.empty();
    }
    for (Map.Entry<Container, PDBOptions> entry : uc.getPdbOptionMap().entrySet()) {
      if (entry.getKey().getName().equalsIgnoreCase(oraName) && entry.getValue().getTargetName() != null) {
        return Optional.of(entry.getValue().getTargetName());
      }
    }
    return Optional.of(oraName);
  }

  @Override
  public UpgradeJob getJob() {
    return job;
  }

  @Override
  public Stage stageValueOf(final String value) {
    return Stage.valueOf(value.trim().toUpperCase(Locale.US));
  }

  @Override
  public Optional<Container> getContainer(final String pdbName, final Stage stage) {
    return uc.getContainer(pdbName, stage);
  }

  @Override
  public List<String> configToConNames() {
    return ucToConNames(uc, stage);
  }

  @Override
  public List<String> getPdbNamesList(final Stage stage) {
    return uc.getPdbNamesList(stage);
  }

  @Override
  public Optional<String> translateName(final String oraName) {
    return translateName(uc, oraName);
  }

  @Override
  public String configToConName() {
    return ucToConName(uc, stage);
  }

  @Override
  public Optional<ContextValues> stageToContextValue(final Stage stage) {
    return StatusUtils.stageToContextValue(stage);
  }

  /**
   * The progress context of the container's stage, or of this stage when the container has none.
   *
   * @throws IllegalStateException the stage keeps no progress
   */
  @Override
  public ContextValues fxContextValue(final Supplier<Optional<Stage>> supplier) {
    return opcFxContextValue(supplier).orElseThrow(() -> new IllegalStateException(stage.name()));
  }

  @Override
  public Optional<ContextValues> opcFxContextValue(final Supplier<Optional<Stage>> stageSupplier) {
    return stageToContextValue(stageSupplier.get().orElse(stage));
  }

  /**
   * The checks are queued in the container's progress.
   */
  @Override
  public boolean registerCheck() {
    return true;
  }

  @Override
  public ICheckList<UpgradeConfig, Stage, ContextValues> getCheckList(final SteadyData<UpgradeConfig, Stage> steadyData,
      final Path outputDir, final Path tempDir, final Path statusDir, final Path checkDir, final UpgLogger upgLogger) {
    final ChecksEngine engine = ChecksEngine.newInstance(uc, steadyData, stage, this,
        outputDir, tempDir, statusDir, checkDir, upgLogger);
    return new UpgradeCheckList(engine, upgLogger);
  }

  @Override
  public void loadSteadyDataContext(final SteadyData<UpgradeConfig, Stage> steadyData)
      throws JobAbortRequest, CommonException {
    logger.info(lang.entxt("START"));
    steadyData.loadContext();
    logger.info(lang.entxt("END"));
  }

  @Override
  public ReportFactory<?, ?> getReportFactory(final Map<String, List<CheckResult<Stage>>> results,
      final SteadyData<UpgradeConfig, Stage> steadyData) {
    return new ReportFactory<>(results, steadyData, uc, stage, logger);
  }

  /**
   * Once the database is upgraded its parameter files for the upgrade are no longer used, so the
   * post stages fail to change them.
   */
  @Override
  public Predicate<Stage> getFailingStagePredicateForChangingPFiles() {
    return Stage::isPost;
  }
}
