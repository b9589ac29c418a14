/*
 * Warns when apply milestones marked by flags exist in either sys.streams$_apply_milestone or
 * system.logstdby$apply_milestone. It uses a PL/SQL block that prints SUCCESS only when neither
 * table has such a row.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "developer6",
    fixable = false,
    lastModified = "12/09/20"
)
public class apply_progress_opt extends UpgradeCheck {

  public apply_progress_opt(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = true;
    this.fixable = false;
    // Source versions from V12101 inclusive up to V211 exclusive; introduced with V21.
    this.minIncVersion = Version.V12101;
    this.maxExcVersion = Version.V211;
    this.introducedInRelease = Version.V21;
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName) {
    // A row counts when flag bit 1 is set and bit 2 is clear, so flags 1 or 5 count and 3 does
    // not. The second table is read only when the first yields 0.
    String checkCode = engine.assemble(
        "DECLARE",
        "  cnt     NUMBER := 0;",
        "  status  NUMBER;",
        "BEGIN",
        "  SELECT COUNT(*) INTO cnt FROM sys.streams$_apply_milestone",
        "    WHERE (bitand(flags, 1) = 1) AND (bitand(flags, 2) != 2);",
        "",
        "  IF (cnt = 0) THEN",
        "    SELECT COUNT(*) INTO cnt FROM system.logstdby$apply_milestone",
        "      WHERE (bitand(flags, 1) = 1) AND (bitand(flags, 2) != 2);",
        "  END IF;",
        "",
        "  IF (cnt = 0) THEN",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
        "   END IF;",
        "END;",
        "/");
    return Action.newPlSqlAction(checkCode);
  }
}
