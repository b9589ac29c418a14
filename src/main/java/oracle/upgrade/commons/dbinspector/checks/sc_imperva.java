package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.ChecksUtils;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

@CheckInfo(contact="asmith", fixable=false, lastModified="10/13/22")
public class sc_imperva<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>,JOB extends CommonJob<STAGE,CONTEXT,JOB>> extends CommonCheck<CONFIG,STAGE,CONTEXT,JOB> {

	public sc_imperva(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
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
	public Action checkCode(String OH, String conName)  {
		boolean isWindows = Constants.IS_WINDOWS;
		if (isWindows) {
			return Action.newJavaResult("SUCCESS");
		}
		// If Imperva is down the process will not be present in any of the nodes
		String checkImpervaCmd = "ps -ef | grep 'imperva.ragent.bin' | grep -v grep";
		String result;
		boolean isRac = config.getSourceCluster().isClusterwareResource();
		if ( !isRac ) {
			 result = ChecksUtils.executeLocal(config, logger, checkImpervaCmd);
		} else {
			 result = ChecksUtils.executeInRac( config.getRacHostNames(), config, logger, checkImpervaCmd, "");
		}
		
		if (result.isEmpty()) {
			return Action.newJavaResult("SUCCESS");
		} else {
			return Action.newJavaResult(result);
		}
	}
}
