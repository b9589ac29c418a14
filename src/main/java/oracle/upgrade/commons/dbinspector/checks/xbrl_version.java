/*
 * A precheck that fails when a database user named XBRLSYS exists in sys.user$. It applies to
 * source versions from V112 onward and reports a warning.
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
  contact = "devowner2",
  fixable = false,
  lastModified = "08/08/18"
)
public class xbrl_version extends UpgradeCheck {
  public xbrl_version(final ChecksEngine engine) {
    super(engine);

    this.PDBCompatible = true;
    this.fixable = false;
    this.minIncVersion = Version.V112;
    this.maxExcVersion = Constants.NONE;
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(final String oh,
                          final String conName) {

    // Inside the dynamic SQL string, the doubled quotes produce the literal 'XBRLSYS'. A count of
    // zero prints SUCCESS and any other count prints FAILURE, which the check reads back from
    // DBMS_OUTPUT.
    final var checkCode = engine.assemble(
      "DECLARE",
      "ROWS NUMBER;",
      "BEGIN",
      "  EXECUTE IMMEDIATE 'SELECT COUNT(1) FROM sys.user$ WHERE name=''XBRLSYS'''",
      "  INTO ROWS;",
      "  IF ROWS = 0 THEN",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  ELSE",
      "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
      "  END IF;",
      "END;",
      "/"
    );
    return Action.newPlSqlAction(checkCode);
  }
}
