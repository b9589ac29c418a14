/*
 * PL/SQL check that produces a block testing whether net$_acl or wallet$_acl holds any row. The
 * block prints SUCCESS only when both tables are empty.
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

/**
 * PL/SQL check for rows in the network and wallet ACL tables
 *
 */
@CheckInfo(
    contact = "dev_delta",
    fixable = false,
    lastModified = "08/08/18"
)

public class network_acl_priv extends UpgradeCheck
{

	public network_acl_priv(final ChecksEngine engine)
	{
		super(engine);
		PDBCompatible = true;
		fixable       = false;
		minIncVersion = Constants.NONE;
		// maxExcVersion is exclusive, so only sources below Version.V121 run this check, with no
		// lower bound.
		maxExcVersion = Version.V121;
		stage         = Stage.PRECHECKS;
		severity      = Severity.WARNING;
	}

	@Override
	public Action checkCode(final String oh, final String conName) throws SQLException
	{
		// rownum <= 1 stops each count at the first row, so each counter ends as 0 or 1. A missing
		// table or any other error is swallowed, leaves that counter at 0, and so counts toward
		// SUCCESS.
		String checkCode =
		        engine.assemble(
		                "DECLARE",
				"  net_acl_count    NUMBER := 0;",
				"  wallet_acl_count NUMBER := 0;",
		                "BEGIN",
		                "  BEGIN",
		                "    EXECUTE IMMEDIATE 'select count(*) from sys.net$_acl where rownum <= 1'",
		                "       INTO net_acl_count;",
		                "  EXCEPTION",
		                "    WHEN OTHERS THEN NULL;",
		                "  END;",
		                "  ",
				"  BEGIN",
				"    EXECUTE IMMEDIATE 'select count(*) from sys.wallet$_acl where rownum <= 1'",
				"       INTO wallet_acl_count;",
				"  EXCEPTION",
				"    WHEN OTHERS THEN NULL;",
				"  END;",
				"  ",
		                "  IF (net_acl_count = 0 AND wallet_acl_count = 0)",
		                "  THEN",
		                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
		                "  ELSE",
		                "    DBMS_OUTPUT.PUT_LINE('FAILURE');",
		                "  END IF;",
		                "END;",
		                "/");

		return(Action.newPlSqlAction(checkCode));
	}
}
