/*
 * A precheck that warns when the job_queue_processes parameter is at most one. It logs
 * UTLRP_RUN_SERIAL_CHECK with the value and the container name, and returns that value as the
 * result. A missing parameter or a larger value yields SUCCESS.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

@CheckInfo(
  contact = "devowner3",
  fixable = false,
  lastModified = "11/16/2018"
)
public class utlrp_run_serial<CONFIG extends CommonConfig,
  STAGE extends Enum<STAGE> & StageMethods,
  CONTEXT extends Enum<CONTEXT>,
  JOB extends CommonJob<STAGE, CONTEXT, JOB>>
  extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

  /**
   * Introduced in release V122, runs in the AUTOPATCH scope at prechecks, and reports a warning.
   * It has no version bounds and is not fixable.
   */
  @SuppressWarnings("unchecked")
  public utlrp_run_serial(
    final CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
    super(engine);

    this.PDBCompatible = true;
    this.fixable = false;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    this.introducedInRelease = Version.V122;
    this.stage = StageMapper.CommonStage.PRECHECKS;
    this.severity = Severity.WARNING;
    this.runScope = CommonRunScope.AUTOPATCH;
  }

  @Override
  public Action checkCode(String oh, String conName) throws Exception {

    String job_queue_processes = engine.getParameterValue("job_queue_processes");

    // A null value, meaning the parameter was not returned, counts as a pass.
    if (job_queue_processes == null) {
      return Action.newJavaResult("SUCCESS");
    }
    // Integer.parseInt throws NumberFormatException on a non-numeric value, and checkCode passes
    // that exception on. For example, "0" or "1" triggers the warning and "4" passes.
    if (Integer.parseInt(job_queue_processes) <= 1) {
      logger.warnBoth("UTLRP_RUN_SERIAL_CHECK", job_queue_processes, conName);
      return Action.newJavaResult(job_queue_processes);

    }
    return Action.newJavaResult("SUCCESS");
  }
}
