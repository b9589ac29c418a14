/*
 * Shared base for patch-job check and fixup actions, bound to one PatchStage. The constructor
 * fixes the stage and the DBI helper, falling back to a PatchDBIUtil when none is given. init must
 * run before modifySeed or createInvalidObjTables, because only init creates the smart database
 * those calls use. Subclasses use the package-private helpers to toggle the PDB seed's open mode,
 * generate parameter files, reopen PDBs, create invalid-object tables per container and build
 * check or fixup reports for the stage; report failures are logged as warnings and never stop the
 * action.
 */
package oracle.patch.dispatcher.actions;

import java.util.List;
import java.util.Map;

import oracle.commons.helpers.StageUtilities;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.utils.errors.COM129;
import oracle.commons.utils.errors.COM130;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.patch.config.PatchConfig;
import oracle.patch.dbinspector.PatchDBIUtil;
import oracle.patch.dispatcher.def.PatchJobStage;
import oracle.patch.dispatcher.def.SimplePatchJobAction;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.autoupgrade.dbchecks.ReportAssistant;
import oracle.upgrade.autoupgrade.dbchecks.standard.checks.ChecksController;
import oracle.upgrade.autoupgrade.dbchecks.standard.fixups.FixUpsController;
import oracle.upgrade.autoupgrade.utils.schema.DBUtils;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.FixupResult;

/**
 * Common base for the check and fixup actions of a patch job. Database access
 * goes through a smart database instance created for the stage.
 */
public abstract class CheckFixupAction extends SimplePatchJobAction {

  private final PatchStage stage;
  /**
   * Null until init runs; set once per action by CommonDatabase.useSmartDB for this stage.
   */
  private CommonDatabase<?> db;
  final IDbiUtils<PatchConfig, PatchStage, PatchContext, PatchJob> dbiUtils;

  public CheckFixupAction(PatchConfig config, PatchJob job, PatchStage stage,
      IDbiUtils<PatchConfig, PatchStage, PatchContext, PatchJob> dbiUtils, UpgLogger jobLogger) {
    super(config, job, jobLogger);
    this.stage = stage;
    // A null argument yields a PatchDBIUtil built from this job, config and logger, so dbiUtils is
    // never null after construction.
    this.dbiUtils = null == dbiUtils ? new PatchDBIUtil(job, config, jobLogger) : dbiUtils;
  }


  @Override
  public void init(PatchJobStage jobStage) throws CommonException {
    super.init(jobStage);
    // super.init runs first so the inherited state is ready before the stage-bound database is
    // created.
    db = CommonDatabase.useSmartDB(config, stage, logger);
  }


  /**
   * Changes nothing unless the config includes the PDB seed; only READ_WRITE and READ_ONLY are
   * accepted and any other mode throws IllegalArgumentException.
   */
  void modifySeed(DBOpenMode mode)
      throws CommonException {
    if (!config.isIncludePDBSeed())
      return;
    switch (mode) {
      case READ_WRITE:
        db.setPdbSeedReadWrite();
        break;
      case READ_ONLY:
        db.setPdbSeedReadOnly();
        break;
      default:
        throw new IllegalArgumentException(mode.name());
    }
  }

  /**
   * Any exception from parameter file generation, checked or unchecked, is wrapped in COM130, so
   * callers see a single error type.
   */
  void generatePFiles() throws COM130 {
    try {
      StageUtilities.generatePFiles(config, logger);
    } catch (Exception e) {
      throw new COM130(e);
    }
  }

  void reopenPdbs() throws COM129 {
    // only a CDB has PDBs to reopen
    if (config.isCdb())
      DBUtils.openPDBsInFinalMode(this.config, PatchStage.PREFIXUPS, logger);
  }

  /**
   * One table per container in the config's container list, in list order; an exception stops the
   * loop, so later containers get no table.
   */
  void createInvalidObjTables() throws CommonException {
    for (Container container: config.getContainerList()) {
      db.createInvalidObjectTable(container.getName(), stage);
    }
  }


  /**
   * Returns silently if the controller, its steady data or its results are missing; check stages
   * create execution reports while fixup stages create fixup check reports from the same check
   * results.
   */
  void generateCheckReports(
      ChecksController<PatchConfig, PatchStage, PatchContext, PatchJob> controller) {
    if (null == controller || null == controller.getSteadyData()
        || null == controller.getResults())
      return;
    SteadyData<PatchConfig, PatchStage> steadyData = controller.getSteadyData();
    Map<String, List<CheckResult<PatchStage>>> results = controller.getResults();
    try {
      ReportAssistant<?, ?> assistant;
      switch (stage) {
        case PRECHECKS:
          assistant =
              ReportAssistant.newPreChecksAssistant(steadyData, results, config, logger);
          assistant.createChecksExecutionReports();
          break;
        case PREFIXUPS:
          assistant =
              ReportAssistant.newPreFixUpsAssistant(steadyData, results, config, logger);
          assistant.createFixUpsCheckReports();
          break;
        case POSTCHECKS:
          assistant =
              ReportAssistant.newPostChecksAssistant(steadyData, results, config, logger);
          assistant.createChecksExecutionReports();
          break;
        case POSTFIXUPS:
          assistant =
              ReportAssistant.newPostFixUpsAssistant(steadyData, results, config, logger);
          assistant.createFixUpsCheckReports();
          break;
        default:
          // This exception and any report error fall through to the catch below and are only
          // logged.
          throw new IllegalArgumentException(stage.name());
      }
    } catch (Exception e) {
      // don't interrupt the flow.
      logger.warn(e.getMessage(), e);
    }
  }


  /**
   * Accepts only the two fixup stages; a check stage reaches the default branch, whose exception
   * is caught and logged as a warning like any other report failure.
   */
  void generateFixupReports(
      FixUpsController<PatchConfig, PatchStage, PatchContext, PatchJob> controller) {
    if (null == controller || null == controller.getSteadyData()
        || null == controller.getFixUpsResults())
      return;
    SteadyData<PatchConfig, PatchStage> steadyData = controller.getSteadyData();
    Multimap<String, FixupResult> results = controller.getFixUpsResults();
    try {
      ReportAssistant<?, ?> assistant;
      switch (stage) {
        case PREFIXUPS:
          assistant =
              ReportAssistant.newPreFixUpsAssistant(steadyData, results, config, logger);
          break;
        case POSTFIXUPS:
          assistant =
              ReportAssistant.newPostFixUpsAssistant(steadyData, results, config, logger);
          break;
        default:
          throw new IllegalArgumentException(stage.name());
      }
      // Called once after the switch because both fixup assistants produce the same report type.
      assistant.createFixUpsReports();
    } catch (Exception e) {
      logger.warn(e.getMessage(), e);
    }
  }

}
