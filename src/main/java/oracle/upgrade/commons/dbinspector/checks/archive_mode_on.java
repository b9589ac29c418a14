/*
 * Common check that, only when the run is a restoration, requires the engine to report the
 * database log mode as ARCHIVELOG; otherwise it passes. Its AUTOPATCH run scope, read by
 * CommonCheck.filterByScope, limits when it executes at all. It fails with ERROR severity.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * Checks that the database runs in ARCHIVELOG mode when a restoration
 * is requested; runs in the AutoPatch scope.
 */
@CheckInfo(
    contact      = "DEVELOPER2",
    fixable      = false,
    lastModified = "05/13/17"
)
public class archive_mode_on <
    CONFIG extends CommonConfig,
    STAGE extends Enum<STAGE> & StageMethods,
    CONTEXT extends Enum<CONTEXT>,
    JOB extends CommonJob<STAGE, CONTEXT, JOB>>
    extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

  public archive_mode_on(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
    super(engine);
    this.PDBCompatible = false;
    this.fixable = false;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    this.stage = StageMapper.CommonStage.PRECHECKS;
    this.severity = Severity.ERROR;
    // Replaces the inherited ALL, so filterByScope decides against AUTOPATCH.
    this.runScope = CommonRunScope.AUTOPATCH;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {
    Action result;
    // Non-restoration runs succeed without querying the log mode.
    if (!this.config.isRestoration()) {
      // Archivelog is needed for restorations, not for prechecks
      result = Action.newJavaResult("SUCCESS");
    } else {
      // Exact, case-sensitive match: any other mode string, such as NOARCHIVELOG, fails.
      result = engine.db_log_mode().equals("ARCHIVELOG")
               ? Action.newJavaResult("SUCCESS")
               : Action.newJavaResult("FAILURE");
    }

    return result;
  }


}
