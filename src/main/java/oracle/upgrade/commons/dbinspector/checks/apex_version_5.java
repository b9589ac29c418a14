/*
 * Flags databases whose APEX version starts with 5.0.1, 5.0.2 or 5.0.3. It returns a PL/SQL block
 * that queries DBA_REGISTRY and prints the version followed by '#' and the literal
 * C_ORACLE_VERSION_REPORT.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
  contact = "developer4",
  fixable = false,
  lastModified = "12/07/18"
)
public class apex_version_5 extends UpgradeCheck {

  public apex_version_5(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = true;
    this.fixable = false;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    // Active from V122 and dropped at V18.
    this.introducedInRelease=Version.V122;
    this.removedInRelease = Version.V18;
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.INFO;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException
  {

    // Without an APEX row, no_data_found sets apex_version to the empty string, which Oracle
    // treats as NULL, so every LIKE test fails and only SUCCESS prints. A matching version prints
    // its report line and then SUCCESS as well.
    String checkCode=engine.assemble(
        "DECLARE",
        "        apex_version VARCHAR2(30);",
        "BEGIN",
        "        BEGIN",
        "                EXECUTE IMMEDIATE 'SELECT VERSION FROM SYS.DBA_REGISTRY ",
        "                                                   WHERE COMP_ID=''APEX'''",
        "                INTO apex_version;",
        "                EXCEPTION WHEN no_data_found THEN",
        "                        apex_version := '';",
        "        END;",
        "        IF (apex_version LIKE '5.0.1%' OR apex_version LIKE '5.0.2%'",
        "                OR apex_version LIKE '5.0.3%') THEN",
        "                DBMS_OUTPUT.PUT_LINE(apex_version || '#' || 'C_ORACLE_VERSION_REPORT');",
        "        END IF;",
        "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "END;",
        "/"
    );
    return Action.newPlSqlAction(checkCode);
  }
}
