/*
 * Warns when any log_archive_dest_n parameter value mentions max_connections, by running a PL/SQL
 * block that prints the matching parameter names as a comma-separated list, or SUCCESS when none
 * match.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "lchen", fixable = false, lastModified = "10/05/22")
public class max_connections_desupport extends UpgradeCheck {

  /**
   * WARNING-level precheck for sources from V11204 inclusive to V23 exclusive, not run per PDB.
   */
  public max_connections_desupport(ChecksEngine engine) {
    super(engine);
    PDBCompatible = false;
    fixable = false;
    minIncVersion = Version.V11204;
    maxExcVersion = Version.V23;
    introducedInRelease = Version.V19;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(final String oh, final String conName) throws SQLException {
    // The cursor leaves out log_archive_dest_state names and matches only the all-lowercase or
    // all-uppercase spelling, because instr is case-sensitive. The loop assigns the first name
    // directly and prefixes later ones with a comma, so two matches print
    // 'log_archive_dest_2,log_archive_dest_3'. NVL(LENGTH(...),0) treats a list that was never
    // assigned as empty.
    String checkCode = engine.assemble(
        "DECLARE",
        "  pname      VARCHAR2(1024) := '';",
        "  pnameL     VARCHAR2(1024) := '';",
        "  CURSOR cur",
        "    IS",
        "    select name from sys.v$parameter where name like ",
        "    'log_archive_dest_%' and name not like 'log_archive_dest_state%'",
        "    and ((instr(value, 'max_connections', 1) > 0) OR (instr(value, 'MAX_CONNECTIONS', 1) > 0));",
        "BEGIN",
        "OPEN cur;",
        "LOOP",
        "FETCH cur INTO pname;",
        "EXIT WHEN cur%NOTFOUND;",
        "    BEGIN",
        "       if (NVL(LENGTH(pnameL),0) = 0) then",
        "         pnameL := pname;",
        "       else ",
        "         pnameL := pnameL || ',' || pname;",
        "       end if;",
        "    END;",
        "END LOOP;",
        "CLOSE cur; ",
        "  IF (NVL(LENGTH(pnameL),0) = 0) THEN",
        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
        "  ELSE",
        "    DBMS_OUTPUT.PUT_LINE(pnameL);",
        "  END IF;",
        "END;",
        "/");
    return Action.newPlSqlAction(checkCode);
  }
}
