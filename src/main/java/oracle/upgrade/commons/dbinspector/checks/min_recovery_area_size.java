/*
 * Pre-upgrade check that the recovery area can hold its required minimum, with a fixup that raises
 * db_recovery_file_dest_size. checkCode hands the whole test to
 * engine.checkMinRecoveryAreaSize(false) and wraps the string it returns. fixUpCode works only
 * when run is true. It first compares free disk space against the shortfall, then reads space_used
 * from v$recovery_file_dest again. Finally it writes the new size in megabytes into the pfile for
 * both the during-upgrade and after-upgrade scopes.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.COM126;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.IO100;
import oracle.commons.utils.errors.SQL100;
import oracle.commonx.io.pfile.PFileScope;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.Unit;
import oracle.upgrade.commons.io.pfile.PFileOperation;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.RecoveryInfo;

/**
 * Check to ensure database recovery area is large enough to run the pre-upgrades
 *
 */
@CheckInfo(
    contact = "dev_alpha",
    fixable = true,
    lastModified = "02/28/19"
)

public class min_recovery_area_size<CONFIG extends CommonConfig,
STAGE extends Enum<STAGE> & StageMethods,
CONTEXT extends Enum<CONTEXT>,
JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB>
{

	public min_recovery_area_size(
			final CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine)
	{
		super(engine);
		PDBCompatible   = false;
		fixable         = true;  //If tool can take action to fix this check, set to True.
		minIncVersion   = Constants.NONE;      //If specific to min version, Set to StandardVersion enum value otherwise Set to NONE
		maxExcVersion   = Constants.NONE;      //If specific to max version, Set to StandardVersion enum value otherwise Set to NONE
		stage           = StageMapper.CommonStage.PRECHECKS;    //Select which stage to run this check (DEPLOY, PRECHECKS, etc.)
		severity        = Severity.ERROR; 
		weight          = 126;
		alwaysRunFixup  = true;
		runScope        = CommonRunScope.ALL;    
	}

	@Override
	public Action checkCode(final String oh, final String conName) throws Exception
	{
		// The false argument goes straight to the engine, and the string it returns becomes the
		// check result unchanged.
		String result = engine.checkMinRecoveryAreaSize(false);
		return Action.newJavaResult(result);
	}

	@Override
	public Action fixUpCode(final String oh, final String conName, final boolean run) throws CommonException
	{
		// When run is false, no disk or database work is done and an empty Java fix action is
		// still returned.
		if ( run ) {
			RecoveryInfo ri = engine.getRecoveryInfo();
			
			long usableSpace;
			
			try {
				// Free space is measured on the location named by the recovery info, and a failing
				// filesystem call is rethrown as IO100.
				usableSpace = Utilities.getUsableSpace(engine.getConfig(), ri.getName(), logger);
			} catch (IOException ioE) {
				throw new IO100(ioE);
			}
			
			// Shortfall still to be placed on disk: for example, a minimum of 10,000 MB with 4,000
			// MB used gives 6,000 MB.
			long new_spacelimit = ri.getMinFraSize() - ri.getUsed();
	
			// If the disk cannot hold the shortfall, the fixup stops with COM126 before touching
			// the pfile.
			if ( usableSpace < new_spacelimit ) {
				//Not enough space
				throw new COM126(new_spacelimit, ri.getName(), usableSpace);
			}
			
			// The '#' wrappers make the value easy to cut out: a row '#5000#' splits into '' and
			// '5000', so atts[1] holds the number.
			String query = "select '#'||space_used||'#' from sys.v$recovery_file_dest;";		
			List<String> resultQuery;
			try {
				resultQuery = sql.quickSQL(conName, query);
			} catch (SQLException sqlE) {
				throw new SQL100(sqlE);
			}
	
			String[] atts;
			long spaceUsedAfterRunFixups;
			long newSpace;
	
			// With no row returned, the pfile is left as it is and the method still returns the
			// fix action.
			if (resultQuery != null && !resultQuery.isEmpty()) {
				atts = resultQuery.get(0).split("#");
				spaceUsedAfterRunFixups = Long.parseLong(atts[1]);
				// The current usage is added back on top of the shortfall: a minimum of 10,000 MB,
				// 4,000 MB used earlier and 5,000 MB used now give 11,000 MB.
				newSpace = ri.getMinFraSize() + spaceUsedAfterRunFixups - ri.getUsed();
				// The byte count is converted to MB, cast to a whole number and given an M suffix
				// to form the pfile value.
				String newSizeMB = (long) engine.convertUnits(Unit.Bytes, newSpace, Unit.MB
						)+ "M";
				
				try {
					// The same value is updated or added in both the during-upgrade and the
					// after-upgrade pfile.
					engine.fixUpPfile("db_recovery_file_dest_size", newSizeMB, PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
					engine.fixUpPfile("db_recovery_file_dest_size", newSizeMB, PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
				} catch (IOException ioE) {
					throw new IO100(ioE);
				}
			}
		}
		return Action.newJavaFix();
	}
}
