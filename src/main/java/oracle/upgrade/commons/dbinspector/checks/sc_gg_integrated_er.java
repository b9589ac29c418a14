/*
 * Warns when the container database has enabled replication apply processes or attached capture
 * processes. runSQLQuery unions matching rows from CDB_APPLY and CDB_CAPTURE, and checkCode
 * reports the database name when any row comes back, or "SUCCESS" when none do.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

@CheckInfo(contact = "bkim", fixable = false, lastModified = "08/08/24")
public class sc_gg_integrated_er<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
    extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB>
{
  /**
   * Registers as a WARNING-severity datapatch precheck that is not run inside a PDB.
   */
  public sc_gg_integrated_er(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine)
  {
    super(engine);
    PDBCompatible = false; // Set if it can be run in PDB
    fixable = false; // Set if we are able to fix it
    minIncVersion = Constants.NONE; // Set if this check applies only from specific version
    maxExcVersion = Constants.NONE; // Set if this check applies only for specific version ranges
    stage = StageMapper.CommonStage.PRECHECKS;
    severity = Severity.WARNING;
    runScope = CommonRunScope.DATAPATCH;
  }

  /**
   * Each qualifying process yields a literal 1, so only whether rows exist matters; the joins to
   * GV$CONTAINERS keep only rows whose CON_ID appears there, and LIKE without wildcards behaves as
   * an equality test.
   */
  List<String> runSQLQuery(String conName) throws SQLException
  {
    return (sql.quickSQL(conName,
        "SELECT 1 FROM SYS.CDB_APPLY CA JOIN SYS.GV$CONTAINERS GVC ON CA.CON_ID = GVC.CON_ID "
            + "WHERE CA.PURPOSE LIKE 'GoldenGate Apply' AND CA.STATUS ='ENABLED' " +
            "UNION ALL " +
            "SELECT 1 FROM SYS.CDB_CAPTURE CC JOIN SYS.GV$CONTAINERS GVC ON CC.CON_ID = GVC.CON_ID "
            + "WHERE CC.PURPOSE LIKE 'GoldenGate Capture' AND CC.CLIENT_STATUS ='ATTACHED';"));
  }

  @Override
  public Action checkCode(String OH, String conName) throws SQLException
  {
    List<String> result = runSQLQuery(conName);

    if (result.isEmpty())
      return Action.newJavaResult("SUCCESS");

    // The message names only the database, not which apply or capture processes were found.
    return Action.newJavaResult(config.getDbName());
  }
}
