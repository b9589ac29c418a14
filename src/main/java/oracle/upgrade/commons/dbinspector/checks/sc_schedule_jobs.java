package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * Warns when scheduler jobs are running in the container: they may hold locks on the objects
 * datapatch replaces.
 */
@CheckInfo(contact="jdoe", fixable=false, lastModified="11/08/22")
public class sc_schedule_jobs<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>,JOB extends CommonJob<STAGE,CONTEXT,JOB>> extends CommonCheck<CONFIG,STAGE,CONTEXT,JOB> {

	public sc_schedule_jobs(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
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
		List<String> result;

		result = sql.quickSQL(conName, "SELECT owner || '.' || job_name "
										+ "FROM sys.dba_scheduler_running_jobs "
										+ "ORDER BY owner, job_name;");
		if(result.isEmpty())
			return Action.newJavaResult("SUCCESS");

		// '#' separates the message data
		result.replaceAll(job -> job.replace(DELIMITER_CHAR, " "));

		final String header = "Job";
		return Action.newJavaResult(config.getDbName() + DELIMITER_CHAR + engine.serializeTable(result, null, header));
	}
}
