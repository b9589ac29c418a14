/*
 * Error check, applied from V121 onward, that skips CDB$ROOT and returns a PL/SQL block rather
 * than a Java result. The block counts rows only when it runs outside the root, the during-upgrade
 * pfile sets max_string_size to EXTENDED, and the container's MAX_STRING_SIZE property is not
 * EXTENDED. It prints SUCCESS when that count is below 1.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commonx.io.pfile.PFileScope;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "cmlim",
        fixable = false,
        lastModified = "01/23/24")
public class migration_32k_not_completed extends UpgradeCheck {
    public migration_32k_not_completed(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Version.V121;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V122;
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName)
            throws SQLException {

        //skip the CDB root.
        if (conName.equals("CDB$ROOT")) {
            return Action.newJavaResult("SUCCESS");
        }

        boolean isDuringPileSet = false;

        final String duringPFileValue =
                engine.getParamFromPFile("max_string_size", PFileScope.DURING_UPGRADE, true);

        // The match ignores case; a null or different pfile value leaves the flag false.
        if (duringPFileValue != null && duringPFileValue.equalsIgnoreCase("EXTENDED")) {
            isDuringPileSet = true;
        }

        // The Java flag becomes the SQL predicate (1=1) or (1=2); with (1=2) the count is 0 and
        // the block prints SUCCESS. Doubled quotes escape the literals inside the EXECUTE
        // IMMEDIATE string, and min(con_id) <> 1 holds only when v$containers does not include the
        // root.
        String checkCode = engine.assemble("DECLARE",
                "  nn NUMBER := -1;",
                "BEGIN",
                "  EXECUTE IMMEDIATE",
                "  'SELECT count(*) FROM sys.props$ where ",
                // Only counts inside a pdb and when the during upgrade pfile sets EXTENDED.
                "  ((select min(con_id) from sys.v$containers) <> 1) AND "
                        + (isDuringPileSet ? "(1=1)" : "(1=2)"),
                "  AND ((select upper(value$) from sys.props$ where upper(name)",
                "  = ''MAX_STRING_SIZE'') <> upper(''EXTENDED''))' into nn;",
                "",
                "  IF (nn < 1) THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "  END IF;",
                "",
                "  DBMS_OUTPUT.PUT_LINE('DB_VERSION_4_DOTS');",
                "END;",
                "/");
        // DB_VERSION_4_DOTS is printed in both outcomes, either after SUCCESS or on its own.
        return Action.newPlSqlAction(checkCode);
    }
}
