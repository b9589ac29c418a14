/*
 * Builds an anonymous PL/SQL block that counts three things: stale materialized views, rows in
 * sumdelta$, and materialized views flagged as refresh in progress. The block prints SUCCESS only
 * when all three counts are zero, and FAILURE otherwise. The check runs no SQL itself; it returns
 * the block as a PL/SQL action for the engine to execute.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Check for materialized views refresh
 * PL/SQL check that all mviews are fresh, sumdelta$ is empty and no mview refresh is in progress
 *
 */
@CheckInfo(
    contact = "dev_charlie",
    fixable = false,
    lastModified = "11/16/18"
)

public class mv_refresh extends UpgradeCheck
{

	public mv_refresh(final ChecksEngine engine)
	{
		super(engine);
		PDBCompatible = true;
		fixable       = false;
		minIncVersion = Constants.NONE;
		maxExcVersion = Constants.NONE;
		stage         = Stage.PRECHECKS;
		severity      = Severity.WARNING;
	}

	@Override
	public Action checkCode(final String oh, final String conName)
	{
		// Each count runs through EXECUTE IMMEDIATE in its own inner block whose handler swallows
		// any error. An unreadable view or table therefore leaves that counter at 0, counts toward
		// SUCCESS, and does not stop the remaining queries. The third query counts sum$ rows
		// joined to obj$ and user$ whose mflags has bit value 8 set.
		String checkCode =
		        engine.assemble(
				"DECLARE",
				"  num_notfresh_mvs    NUMBER := 0;",
				"  num_sumdelta_rows   NUMBER := 0;",
				"  num_refinprog_mvs   NUMBER := 0;",
		        "BEGIN",
		        "  ",
		        "  BEGIN",
		        "    EXECUTE IMMEDIATE",
		        "     'select count(*) from (select mview_name from sys.all_mviews where staleness",
		        "      <> ''FRESH'')' into num_notfresh_mvs;",
		        "  EXCEPTION",
		        "    WHEN OTHERS THEN NULL;",
		        "  END;",
		        "",
		        "  BEGIN",
		        "    EXECUTE IMMEDIATE",
		        "     'select count(*) from sys.sumdelta$'" + " into num_sumdelta_rows;",
		        "  EXCEPTION",
		        "    WHEN OTHERS THEN NULL;",
		        "  END;",
		        "",
		        "  BEGIN",
		        "    EXECUTE IMMEDIATE",
		        "     'select count(*) from",
		        "      (SELECT u.name owner, o.name mview_name",
		        "      FROM sys.obj$ o, sys.user$ u, sys.sum$ s",
		        "      WHERE o.type# = 42 AND o.owner# = u.user# and s.obj# = o.obj#",
		        "            and bitand(s.mflags, 8) = 8)' into num_refinprog_mvs;",
		        "  EXCEPTION",
		        "    WHEN OTHERS THEN NULL;",
		        "  END;",
		        "",
		        "  IF (num_notfresh_mvs = 0 AND num_sumdelta_rows = 0 AND " +
		        "num_refinprog_mvs = 0)",
		        "  THEN",
		        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
		        "  ELSE",
		        "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
		        "  END IF;",
		        "  ",
		        "END;",
		        "/");

		// The check's outcome is whatever the block prints through DBMS_OUTPUT once the action is
		// executed.
		return(Action.newPlSqlAction(checkCode));
	}
}
