/*
 * Returns a PL/SQL block that counts rows in XDB.APP_USERS_AND_ROLES and XDB.APP_ROLE_MEMBERSHIP.
 * It warns with C_ORACLE_VERSION_REPORT when entries beyond the initial AUTHENTICATED record
 * exist.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact      = "developer5",
    fixable      = false,
    lastModified = "07/24/18"
    )
public class appl_principal extends UpgradeCheck {

  public appl_principal(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = true;
    this.fixable = false;
    this.minIncVersion = Constants.NONE;
    // Runs only for sources below V19, and only from the V19 release onward.
    this.maxExcVersion = Version.V19;
    this.introducedInRelease = Version.V19;
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName) {
    // If either query fails, the exception is swallowed: counts already fetched keep their values
    // and the rest stay 0, so with both tables missing the result is SUCCESS. Examples: 1
    // user/role row and 0 memberships gives SUCCESS, while 2 user/role rows or 1 membership gives
    // the report.
    String checkCode = engine.assemble(
        "DECLARE",
        "  t_count_ur NUMBER := 0;",
        "  t_count_rm NUMBER := 0;",
        "  status  NUMBER;",
        "BEGIN",
        "  BEGIN",
        "    EXECUTE IMMEDIATE",
        "     'SELECT COUNT(*) FROM XDB.APP_USERS_AND_ROLES' INTO t_count_ur;",
        "    EXECUTE IMMEDIATE",
        "     'SELECT COUNT(*) FROM XDB.APP_ROLE_MEMBERSHIP' INTO t_count_rm;",
        "  EXCEPTION",
        "    WHEN OTHERS THEN NULL;",
        "  END;",
        "",
        "  -- Ignore the AUTHENTICATED record inserted at table creation.",
        "  -- Check for records the user may have added.",
        "  IF ((t_count_ur < 2) and (t_count_rm = 0)) THEN",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE('C_ORACLE_VERSION_REPORT');",
        "  END IF;",
        "END;",
        "/");
    return Action.newPlSqlAction(checkCode);
  }
}
