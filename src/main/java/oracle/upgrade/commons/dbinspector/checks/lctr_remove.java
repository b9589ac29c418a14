/*
 * Precheck whose PL/SQL block prints FAILURE when LCTR_COUNT is nonzero and SUCCESS otherwise;
 * that printed line is the check outcome.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "asmith", fixable = false, lastModified = "03/27/22")
public class lctr_remove extends UpgradeCheck {

  /**
   * INFO-level precheck limited to source versions from V21 inclusive up to V23 exclusive, and not
   * fixable.
   */
  public lctr_remove(ChecksEngine engine) {
    super(engine);

    fixable = false;
    minIncVersion = Version.V21;
    maxExcVersion = Version.V23;
    introducedInRelease = Version.V23;
    stage = Stage.PRECHECKS;
    severity = Severity.INFO;
  }

  @Override
  public Action checkCode(final String oh, final String conName) throws Exception {
    // The trailing '/' line ends the block when it runs as a script.
    String checkCode = engine.assemble(
        "BEGIN",
        "",
        "  IF (LCTR_COUNT != 0)",
        "  THEN",
        "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  END IF;",
        "END;",
        "/"
    );
    return Action.newPlSqlAction(checkCode);
  }
}
