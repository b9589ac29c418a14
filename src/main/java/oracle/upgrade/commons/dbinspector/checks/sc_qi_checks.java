package oracle.upgrade.commons.dbinspector.checks;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * Checks the Queryable Inventory that datapatch reads the patch inventory of the home through:
 * the package DBMS_QOPATCH must be valid, and its directory objects OPATCH_INST_DIR,
 * OPATCH_SCRIPT_DIR and OPATCH_LOG_DIR must exist and point to existing folders.
 */
@CheckInfo(contact="bkim", fixable=false, lastModified="08/08/24")
public class sc_qi_checks<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>,JOB extends CommonJob<STAGE,CONTEXT,JOB>> extends CommonCheck<CONFIG,STAGE,CONTEXT,JOB> {

	private static final List<String> QI_DIRECTORIES = Arrays.asList("OPATCH_INST_DIR", "OPATCH_SCRIPT_DIR", "OPATCH_LOG_DIR");

	private static final String COL = "@";

	public sc_qi_checks(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
		super(engine);
		this.PDBCompatible = false;	// Set if it can be run in PDB
		this.fixable = false;	    // Set if we are able to fix it 
		this.minIncVersion = Constants.NONE;	    // Set if this check applies only from specific version
		this.maxExcVersion = Constants.NONE;	// Set if this check applies only for specific version ranges
		this.stage = StageMapper.CommonStage.PRECHECKS;
		this.severity = Severity.WARNING;
		this.runScope = CommonRunScope.DATAPATCH;
	}

	@Override
	public Action checkCode(String OH, String conName) throws SQLException {
		List<String> problems = new ArrayList<>();

		List<String> invalid = sql.quickSQL(conName, "SELECT object_type || '" + COL + "' || status FROM sys.dba_objects "
										+ "WHERE owner = 'SYS' AND object_name = 'DBMS_QOPATCH' "
										+ "AND object_type IN ('PACKAGE', 'PACKAGE BODY') AND status <> 'VALID';");
		for (String row : invalid) {
			if (!row.trim().isEmpty())
				problems.add("DBMS_QOPATCH " + row.trim());
		}
		String packages = sql.simpleQuery(conName, "SELECT COUNT(*) FROM sys.dba_objects "
										+ "WHERE owner = 'SYS' AND object_name = 'DBMS_QOPATCH' AND object_type = 'PACKAGE';");
		if (packages == null || packages.trim().equals("0"))
			problems.add("DBMS_QOPATCH" + COL + "MISSING");

		Map<String, String> directories = new HashMap<>();
		for (String row : sql.quickSQL(conName, "SELECT directory_name || '" + COL + "' || directory_path FROM sys.dba_directories "
										+ "WHERE directory_name IN ('OPATCH_INST_DIR', 'OPATCH_SCRIPT_DIR', 'OPATCH_LOG_DIR');")) {
			int idx = row.indexOf(COL);
			if (idx > 0)
				directories.put(row.substring(0, idx).trim(), row.substring(idx + COL.length()).trim());
		}
		for (String dirName : QI_DIRECTORIES) {
			String path = directories.get(dirName);
			if (path == null)
				problems.add(dirName + COL + "MISSING");
			else if (!Files.isDirectory(Paths.get(path)))
				problems.add(dirName + COL + "NOT FOUND: " + path);
		}

		if (problems.isEmpty())
			return Action.newJavaResult("SUCCESS");

		final String header = "Item" + COL + "Problem";
		return Action.newJavaResult(engine.serializeTable(problems, COL, header));
	}
}
