package oracle.patch.dbinspector;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import oracle.commons.pojo.ICheckList;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.errors.JobAbortRequest;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.patch.checks.PatchChecksEngine;
import oracle.patch.config.PatchConfig;
import oracle.patch.console.cmds.status.PatchStatusUtils;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.reports.ReportFactory;

/**
 * The database inspector helpers of a patch job: which containers the checks and fixups run on,
 * where their progress is kept, which checks run, and how their reports are made.
 * Patching keeps the database and its containers as they are, so no container is renamed.
 */
public class PatchDBIUtil implements IDbiUtils<PatchConfig, PatchStage, PatchContext, PatchJob> {

  private static final String CDB_ROOT = "CDB$ROOT";

  private final PatchJob job;
  private final PatchConfig config;
  private final UpgLogger logger;
  private final Language lang = Language.getInstance();

  public PatchDBIUtil(PatchJob job, PatchConfig config, UpgLogger logger) {
    this.job = job;
    this.config = config;
    this.logger = logger;
  }

  @Override
  public PatchJob getJob() {
    return job;
  }

  @Override
  public PatchStage stageValueOf(String value) {
    return PatchStage.valueOf(value.trim().toUpperCase(Locale.US));
  }

  @Override
  public Optional<Container> getContainer(String pdbName, PatchStage stage) {
    return config.getContainer(pdbName);
  }

  /**
   * The containers the checks and fixups of the job's stage run on: the database itself for a
   * non-CDB; for a CDB the root, when included, and the PDBs of the stage.
   */
  @Override
  public List<String> configToConNames() {
    if (!config.isCdb()) {
      return Collections.singletonList(config.getSid());
    }
    final List<String> conNames = new ArrayList<>();
    if (config.isIncludeCDBRoot()) {
      conNames.add(CDB_ROOT);
    }
    conNames.addAll(getPdbNamesList(job.getStage()));
    return conNames;
  }

  @Override
  public List<String> getPdbNamesList(PatchStage stage) {
    return config.getPdbNamesList(stage);
  }

  /**
   * Patching never renames a container.
   */
  @Override
  public Optional<String> translateName(String oraName) {
    return Optional.empty();
  }

  @Override
  public String configToConName() {
    return config.isCdb() ? CDB_ROOT : config.getSid();
  }

  @Override
  public Optional<PatchContext> stageToContextValue(PatchStage stage) {
    return PatchStatusUtils.stageToContextValue(stage);
  }

  /**
   * The progress context of the container's stage, or of the job's stage when the container has
   * none.
   *
   * @throws IllegalStateException the stage keeps no progress
   */
  @Override
  public PatchContext fxContextValue(Supplier<Optional<PatchStage>> supplier) {
    return opcFxContextValue(supplier)
        .orElseThrow(() -> new IllegalStateException(job.getStageName()));
  }

  @Override
  public Optional<PatchContext> opcFxContextValue(Supplier<Optional<PatchStage>> stageSupplier) {
    return stageToContextValue(stageSupplier.get().orElse(job.getStage()));
  }

  /**
   * The checks of a patch job are always queued in the container's progress.
   */
  @Override
  public boolean registerCheck() {
    return true;
  }

  @Override
  public ICheckList<PatchConfig, PatchStage, PatchContext> getCheckList(SteadyData<PatchConfig, PatchStage> steadyData,
      Path outputDir, Path tempDir, Path statusDir, Path checkDir, UpgLogger upgLogger) {
    final PatchChecksEngine engine = new PatchChecksEngine(steadyData, config, job.getStage(), this,
        outputDir, tempDir, statusDir, checkDir, upgLogger);
    return new PatchCheckList(engine);
  }

  @Override
  public void loadSteadyDataContext(SteadyData<PatchConfig, PatchStage> steadyData)
      throws JobAbortRequest, CommonException {
    logger.info(lang.entxt("START"));
    steadyData.loadContext();
    logger.info(lang.entxt("END"));
  }

  @Override
  public ReportFactory<?, ?> getReportFactory(Map<String, List<CheckResult<PatchStage>>> results,
      SteadyData<PatchConfig, PatchStage> steadyData) {
    return new ReportFactory<>(results, steadyData, config, job.getStage(), logger);
  }

  /**
   * Once the database runs from the new home its parameter files are no longer changed, so the
   * post stages fail to change them.
   */
  @Override
  public Predicate<PatchStage> getFailingStagePredicateForChangingPFiles() {
    return PatchStage::isPost;
  }
}
