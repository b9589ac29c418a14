/*
 * Bundles job-specific helpers for database inspection. They expose the job, turn stage strings
 * into stages and stages into context keys, and resolve container and PDB names for a stage. They
 * also build the check list, load steady data context and create the report factory.
 */
package oracle.commons.pojo;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.errors.JobAbortRequest;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.reports.ReportFactory;

public interface IDbiUtils<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> {

  JOB getJob();

  // Usefull for modular translate string param to enum
  STAGE stageValueOf(String value);

  Optional<Container> getContainer(String pdbName, STAGE stage);

  List<String> configToConNames();

  List<String> getPdbNamesList(STAGE stage);

  Optional<String> translateName(String oraName);

  String configToConName();

  Optional<CONTEXT> stageToContextValue(STAGE stage);

  /**
   * fxContextValue returns a context key directly, while opcFxContextValue returns one wrapped in
   * an Optional. Both take a supplier of an optional stage.
   */
  CONTEXT fxContextValue(Supplier<Optional<STAGE>> supplier);

  Optional<CONTEXT> opcFxContextValue(Supplier<Optional<STAGE>> stageSupplier);

  boolean registerCheck();

  ICheckList<CONFIG, STAGE, CONTEXT> getCheckList(SteadyData<CONFIG, STAGE> steadyData, Path outputDir, Path tempDir, Path statusDir, Path checkDir, UpgLogger upgLogger);

  /**
   * Loading can end the job through JobAbortRequest or fail with CommonException.
   */
  void loadSteadyDataContext(SteadyData<CONFIG, STAGE> steadyData) throws JobAbortRequest, CommonException;

  /**
   * The results map keys strings to the check results gathered under them, each typed by stage.
   */
  ReportFactory<?, ?> getReportFactory(Map<String, List<CheckResult<STAGE>>> results, SteadyData<CONFIG, STAGE> steadyData);

  Predicate<STAGE> getFailingStagePredicateForChangingPFiles();
}
