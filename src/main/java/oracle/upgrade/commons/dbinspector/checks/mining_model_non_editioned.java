/*
 * Warning check for sources from Version.V18 up to, but not including, Version.V21, looking for
 * editionable data mining views whose names start with DM$V. If there are none, it passes.
 * Otherwise it decides where the patch must be present. Sources below 19 need it in the target
 * home. Later sources need it recorded with status SUCCESS in the source database's SQL patch
 * registry. A failing result carries the path of the home that needs the patch.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.ChecksUtils;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "dev_bravo",
    fixable = false,
    lastModified = "05/11/23" 
)
public class mining_model_non_editioned extends UpgradeCheck
{

	public mining_model_non_editioned(final ChecksEngine engine)
	{
		super(engine);
		PDBCompatible = true;
		fixable       = false;
		minIncVersion = Version.V18; // from 18 to 21
		maxExcVersion = Version.V21;
		stage         = Stage.PRECHECKS;
		severity      = Severity.WARNING;
	}

	@Override
	public Action checkCode(final String oh, final String conName) throws SQLException
	{
        String query =
            engine.assemble (
                " SELECT COUNT(*) FROM sys.dba_objects",
                " WHERE object_type = 'VIEW'",
                "       AND object_name LIKE 'DM$V%'",
                "       AND editionable = 'Y';");
		String queryResult = sql.simpleQuery(query);
		// The count must parse as an integer; a null or non-numeric query result makes
		// Integer.parseInt throw NumberFormatException.
		int resultInt = Integer.parseInt(queryResult);
		if (resultInt <= 0) 
		{
			return(Action.newJavaResult("SUCCESS"));
		}
		// Sources below 19 need the patch in the target home; otherwise it must be applied in the source database.
		boolean hasTargetingVersionPrereq = Utilities.cmpVersions(uc.getSourceVersion(), Version.V19, 0) >= 0;
		if(!hasTargetingVersionPrereq) {
	        // The patch is verified in the target home; if it is missing, the result is the target
	        // home path instead of SUCCESS.
	        boolean isApplied = ChecksUtils.verifyTargetPatch("34584064", uc, logger);
			return isApplied ? Action.newJavaResult("SUCCESS") : Action.newJavaResult(uc.getTargetHome());
		}
		
		String queryDatapatch = engine.assemble(
                " SELECT status FROM registry$sqlpatch WHERE patch_id='34584064';");
		String queryDatapatchResult = sql.simpleQuery(queryDatapatch);
		// A missing registry row and a status other than SUCCESS both return the source home path.
		if (queryDatapatchResult ==null || queryDatapatchResult.isEmpty())
		{
			return(Action.newJavaResult(uc.getSourceHome()));
		}
		if (!queryDatapatchResult.equals("SUCCESS"))
		{
			return(Action.newJavaResult(uc.getSourceHome()));
		}
		return(Action.newJavaResult("SUCCESS"));
	}
}
