package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * Warns when optimizer_features_enable is set explicitly to a release lower than the release of
 * the database: the dictionary queries datapatch runs are then optimized as in that older release
 * and can take much longer.
 */
@CheckInfo(contact="asmith", fixable=false, lastModified="10/14/22")
public class sc_optim_upgrade_param<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>,JOB extends CommonJob<STAGE,CONTEXT,JOB>> extends CommonCheck<CONFIG,STAGE,CONTEXT,JOB> {

	public sc_optim_upgrade_param(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
		super(engine);
		this.PDBCompatible = true;	// Set if it can be run in PDB
		this.fixable = false;	    // Set if we are able to fix it 
		this.minIncVersion = Constants.NONE;	    // Set if this check applies only from specific version
		this.maxExcVersion = Constants.NONE;	// Set if this check applies only for specific version ranges
		this.stage = StageMapper.CommonStage.PRECHECKS;
		this.severity = Severity.WARNING;
		this.runScope = CommonRunScope.DATAPATCH;
	}

	@Override
	public Action checkCode(String OH, String conName) throws SQLException {
		String result = sql.simpleQuery(conName, "SELECT value || '#' || isdefault FROM sys.v$parameter "
										+ "WHERE name = 'optimizer_features_enable';");
		if (result == null || !result.contains("#"))
			return Action.newJavaResult("SUCCESS");

		String[] parts = result.trim().split("#", -1);
		String ofe = parts[0].trim();
		boolean isDefault = parts[1].trim().equalsIgnoreCase("TRUE");
		String dbVersion = config.getSourceVersion();

		// compared on the first two elements of the versions, e.g. 12.2 or 19.0
		if (isDefault || ofe.isEmpty() || dbVersion == null || dbVersion.equals("N/A")
				|| Utilities.cmpVersions(ofe, dbVersion, 1) >= 0)
			return Action.newJavaResult("SUCCESS");

		return Action.newJavaResult(ofe + DELIMITER_CHAR + dbVersion);
	}
}
