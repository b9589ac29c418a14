package oracle.upgrade.commons.dbinspector.checks;

import java.nio.file.Files;
import java.nio.file.Paths;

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
 * On Windows, when the database moves to another home, its service is created again in the
 * target home with oradim, which needs the password of the home user: fails when the home does
 * not use a virtual account and no readable credential file (wincredential) is given.
 */
@CheckInfo(
		contact = "dev_foxtrot",
		fixable = false,
		lastModified = "06/29/22"
		)

public class create_windows_service<CONFIG extends CommonConfig,
STAGE extends Enum<STAGE> & StageMethods,
CONTEXT extends Enum<CONTEXT>,
JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB>
{

	public create_windows_service(final CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine)
	{
		super(engine);
		PDBCompatible   = false;
		fixable         = false;
		minIncVersion   = Constants.NONE;      //If specific to min version, Set to StandardVersion enum value otherwise Set to NONE
		maxExcVersion   = Constants.NONE;      //If specific to max version, Set to StandardVersion enum value otherwise Set to NONE
		stage           = StageMapper.CommonStage.PRECHECKS; //Select which stage to run this check (DEPLOY, PRECHECKS, etc.)
		severity        = Severity.ERROR;
		runScope        = CommonRunScope.AUTOPATCH;
	}

	@Override
	public Action checkCode(final String oh, final String conName)
	{
		if (!Constants.IS_WINDOWS) {
			return Action.newJavaResult("SUCCESS");
		}
		final String sourceHome = config.getSourceHome();
		final String targetHome = config.getTargetHome();
		// the service stays in its home
		if (targetHome == null || targetHome.equals("N/A") || targetHome.equalsIgnoreCase(sourceHome)) {
			return Action.newJavaResult("SUCCESS");
		}
		if (config.isWinHomeVirtualAccount()) {
			return Action.newJavaResult("SUCCESS");
		}
		final String winCred = config.getWinCredential();
		if (winCred != null && !winCred.equals("N/A") && Files.isReadable(Paths.get(winCred))) {
			return Action.newJavaResult("SUCCESS");
		}
		return Action.newJavaResult("OracleService" + config.getSid() + "#" + targetHome + "#"
				+ (winCred == null ? "N/A" : winCred));
	}
}
