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
 * Informs that datapatch will not wait for, nor end, the sessions that lock the objects it
 * replaces: the job is set not to terminate blocking sessions
 * (datapatch_terminate_blocking_sessions=NO) and ddl_lock_timeout is 0, so a statement of
 * datapatch on a locked object fails at once.
 */
@CheckInfo(contact = "bkim", fixable = false, lastModified = "08/08/24")
public class datapatch_timeout_settings<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
    extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB>
{
  public datapatch_timeout_settings(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine)
  {
    super(engine);
    PDBCompatible = false; // Set if it can be run in PDB
    fixable = false; // Set if we are able to fix it
    minIncVersion = Constants.NONE; // Set if this check applies only from specific version
    maxExcVersion = Constants.NONE; // Set if this check applies only for specific version ranges
    stage = StageMapper.CommonStage.PRECHECKS;
    severity = Severity.INFO;
    runScope = CommonRunScope.DATAPATCH;
  }

  @Override
  public Action checkCode(String OH, String conName) throws SQLException
  {
    if (config.isTerminateBlockingSessions())
      return Action.newJavaResult("SUCCESS");

    String ddlLockTimeout = sql.simpleQuery(conName,
        "SELECT value FROM sys.v$parameter WHERE name = 'ddl_lock_timeout';");

    if (ddlLockTimeout == null || !ddlLockTimeout.trim().equals("0"))
      return Action.newJavaResult("SUCCESS");

    return Action.newJavaResult(config.getDbName() + DELIMITER_CHAR + ddlLockTimeout.trim());
  }
}
