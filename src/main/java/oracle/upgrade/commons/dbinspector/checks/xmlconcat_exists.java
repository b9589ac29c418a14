/*
 * A precheck for sources below V19 that flags a PUBLIC synonym named XMLCONCAT, with a fix that
 * drops that synonym. The check counts matching rows in dba_objects and prints SUCCESS on zero,
 * FAILURE otherwise.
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
  contact = "devowner3",
  fixable = true,
  lastModified = "03/25/2019"
)
public class xmlconcat_exists extends UpgradeCheck {
  /**
   * Fixable, error severity. It applies below V19 and was introduced in V122.
   */
  public xmlconcat_exists(final ChecksEngine engine) {
    super(engine);

    this.PDBCompatible = true;
    this.fixable = true;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Version.V19;
    this.introducedInRelease = Version.V122;
    this.removedInRelease = Version.V19;
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.ERROR;
  }

  @Override
  public Action checkCode(final String oh,
                          final String conName) {
    // Any error from the count query is swallowed, so xmlconcat_count stays 0 and the check prints
    // SUCCESS.
    final var checkCode = engine.assemble(
      "DECLARE",
      "  xmlconcat_count NUMBER := 0;",
      "BEGIN",
      "  BEGIN",
      "    EXECUTE IMMEDIATE",
      "       'select count(*) from sys.dba_objects where object_name = ''XMLCONCAT''",
      "           and object_type=''SYNONYM'' and owner=''PUBLIC'''",
      "       INTO xmlconcat_count;",
      "  EXCEPTION",
      "      WHEN OTHERS THEN NULL;",
      "  END;",
      "",
      "  IF (xmlconcat_count = 0) THEN",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "  ELSE",
      "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
      "  END IF;",
      "",
      "END;",
      "/"
    );
    return Action.newPlSqlAction(checkCode);
  }

  /**
   * The run flag is not consulted, so the drop block is always returned.
   */
  @Override
  public Action fixUpCode(final String oh,
                          final String conName,
                          final boolean run) {
    // The error bound as no_synonym is ignored, so dropping a synonym that is already gone
    // succeeds and the fix can be repeated.
    final var checkCode = engine.assemble(
      "DECLARE",
      "  no_synonym EXCEPTION;",
      "  PRAGMA EXCEPTION_INIT(no_synonym, -1432);",
      "BEGIN",
      "  EXECUTE IMMEDIATE 'DROP public synonym xmlconcat';",
      "EXCEPTION WHEN no_synonym then null;",
      "END;",
      "/"
    );
    return Action.newPlSqlAction(checkCode);
  }
}
