package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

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
 * Warns when EXECUTE on SYS packages that the patch scripts call through their public synonyms
 * was revoked from PUBLIC (as some hardening guides do): the scripts run by datapatch fail on
 * them. Lists the packages that lost the grant.
 */
@CheckInfo(contact="bkim", fixable=false, lastModified="08/08/24")
public class sc_sys_public_grants<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>,JOB extends CommonJob<STAGE,CONTEXT,JOB>> extends CommonCheck<CONFIG,STAGE,CONTEXT,JOB> {

	/**
	 * SYS packages granted to PUBLIC by default that the patch scripts use
	 */
	private static final List<String> PUBLIC_PACKAGES = Arrays.asList(
			"DBMS_LOB", "DBMS_OUTPUT", "DBMS_RANDOM", "DBMS_SQL", "DBMS_UTILITY", "UTL_FILE", "UTL_RAW");

	public sc_sys_public_grants(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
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
		List<String> granted = new ArrayList<>();
		for (String row : sql.quickSQL(conName, "SELECT table_name FROM sys.dba_tab_privs "
										+ "WHERE grantee = 'PUBLIC' AND owner = 'SYS' AND privilege = 'EXECUTE' "
										+ "AND table_name IN ('DBMS_LOB', 'DBMS_OUTPUT', 'DBMS_RANDOM', 'DBMS_SQL', "
										+ "'DBMS_UTILITY', 'UTL_FILE', 'UTL_RAW');")) {
			granted.add(row.trim().toUpperCase(Locale.ENGLISH));
		}

		List<String> revoked = new ArrayList<>();
		for (String pkg : PUBLIC_PACKAGES) {
			if (!granted.contains(pkg))
				revoked.add(pkg);
		}

		if (revoked.isEmpty())
			return Action.newJavaResult("SUCCESS");

		final String header = "Package";
		return Action.newJavaResult(engine.serializeTable(revoked, null, header));
	}
}
