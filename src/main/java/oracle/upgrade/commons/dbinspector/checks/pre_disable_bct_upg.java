/*
 * Reports, before the upgrade, whether block change tracking is enabled. The Java-side CDB flag
 * and root test are spliced into the PL/SQL IF as literals, so which branch runs is decided before
 * the block is sent. A non-CDB or the root container reads v$block_change_tracking and prints
 * SUCCESS only for DISABLED, and FAILURE for any other status. A PDB inside a CDB prints SUCCESS
 * without querying.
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
    contact = "check_owner_b",
    fixable = false,
    lastModified = "02/24/22" /* MM/dd/yy */
)
public class pre_disable_bct_upg extends UpgradeCheck {

    public pre_disable_bct_upg(ChecksEngine engine) {
        super(engine);
        //setting booleans
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V122;
        stage = Stage.PRECHECKS;
        severity = Severity.INFO;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        // check bct status and report failure if it is in ENABLED/ENABLING state
        String checkCode = engine.assemble(
            "DECLARE",
            "  pre_ctwr_status VARCHAR2(10) := 'UNKNOWN';",
            "BEGIN",
            "  IF " + uc.isCdb() + " = FALSE OR " + engine.dbIsRoot(conName) + " THEN",
            "    EXECUTE IMMEDIATE",
            "    'SELECT status FROM sys.v$block_change_tracking' INTO pre_ctwr_status;",
            "    IF pre_ctwr_status = 'DISABLED' THEN",
            "      DBMS_OUTPUT.PUT_LINE('SUCCESS');",
            "      return;",
            "    ELSE",
            "      DBMS_OUTPUT.PUT_LINE('FAILURE');",
            "      return;",
            "    END IF;",
            "  ELSE",
            "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
            "    return;",
            "  END IF;",
            "",
            "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
            "END pre_disable_bct_upg_check;",
            "/");
        return Action.newPlSqlAction(checkCode);
    }
}
