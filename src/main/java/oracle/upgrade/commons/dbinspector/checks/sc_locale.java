/*
 * Warns when the locale command reports a problem setting LC_ALL or LC_CTYPE. It picks csh or
 * sh-style pipelines based on the shell in use, runs both locally or on every RAC host, and
 * returns the matched text only when both pipelines find something.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.upgrade.commons.dbinspector.tools.ChecksUtils;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

@CheckInfo(contact="asmith", fixable=false, lastModified="10/14/22")
public class sc_locale<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>,JOB extends CommonJob<STAGE,CONTEXT,JOB>> extends CommonCheck<CONFIG,STAGE,CONTEXT,JOB> {

	public sc_locale(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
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
	public Action checkCode(String OH, String conName) throws IOException  {
		
		boolean isWindows = Constants.IS_WINDOWS;
		if (isWindows) {
			return Action.newJavaResult("SUCCESS");
		}
		// The redirect order sends stderr into the pipe first and then discards stdout, so grep
		// sees only locale's error messages.
		String checkLocaleCmdLC_ALL = "locale 2>&1 > /dev/null | grep LC_ALL";
		String checkLocaleCmdLC_CTYPE = "locale 2>&1 > /dev/null | grep LC_CTYPE";
		// csh form: the subshell discards stdout and "|&" pipes the remaining stderr into grep.
		String checkLocaleCmdCshLC_ALL = "( locale > /dev/null ) | & grep LC_ALL";
		String checkLocaleCmdCshLC_CTYPE = "( locale > /dev/null ) | & grep LC_CTYPE";
		// ps -p $$ describes the shell running the command; any line containing "csh", which also
		// matches tcsh, selects the csh pipelines.
		String verifyCsh = "ps -p $$ | grep csh";
		String result, result2;
		
	    String resultCshVerification = ClusterwareUtils.executeShellLocally(verifyCsh, logger);
	    String cmd, cmd2;
	    if (!resultCshVerification.trim().equals("")) {
	    	cmd = checkLocaleCmdCshLC_ALL;
	    	cmd2 = checkLocaleCmdCshLC_CTYPE;
	    } else {
	    	cmd = checkLocaleCmdLC_ALL;
	    	cmd2 = checkLocaleCmdLC_CTYPE;
	    }
		
		boolean isRac = config.getSourceCluster().isClusterwareResource();
		if ( !isRac ) {
			 result = ChecksUtils.executeLocal(config, logger, cmd);
			 result2 = ChecksUtils.executeLocal(config, logger, cmd2);
		} else {
			 result = ChecksUtils.executeInRac( config.getRacHostNames(), config, logger, cmd, "");
			 result2 = ChecksUtils.executeInRac( config.getRacHostNames(), config, logger, cmd2, "");
		}
		
		// A warning needs output from both pipelines; if only one matches, the check passes.
		// Identical outputs are reported once, otherwise they are joined with a space.
		if ( !result.isEmpty() && !result2.isEmpty() ) {
			if ( result.equals(result2) ) {
				return Action.newJavaResult(result);
			} else {
				return Action.newJavaResult(result + ' ' + result2);
			}
		} else {
			return Action.newJavaResult("SUCCESS");
		}
	}
}
