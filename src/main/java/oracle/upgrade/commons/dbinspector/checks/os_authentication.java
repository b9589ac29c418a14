package oracle.upgrade.commons.dbinspector.checks;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.autoupgrade.utils.wallet.SqlNetFile;
import oracle.upgrade.autoupgrade.utils.wallet.SqlnetParam;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * Fails when the sqlnet.ora file the database environment reads turns off operating system
 * authentication (SQLNET.AUTHENTICATION_SERVICES): the job connects as SYSDBA through it, with no
 * password. On Windows the list must hold NTS or ALL; elsewhere it must not be NONE.
 */
@CheckInfo(
		contact = "dev_foxtrot",
		fixable = false,
		lastModified = "06/29/22"
		)

public class os_authentication<CONFIG extends CommonConfig,
STAGE extends Enum<STAGE> & StageMethods,
CONTEXT extends Enum<CONTEXT>,
JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB>
{

	public os_authentication(final CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine)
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
		final SqlNetFile sqlNetFile = SqlNetFile.getNewInstance(sql.getEnv(), logger);
		final String value = sqlNetFile.getPropertyValue(SqlnetParam.SQLNET_AUTHENTICATION_SERVICES, null);
		if (value == null) {
			// not set: operating system authentication is on
			return Action.newJavaResult("SUCCESS");
		}
		if (osAuthenticationAllowed(value, Constants.IS_WINDOWS)) {
			return Action.newJavaResult("SUCCESS");
		}
		return Action.newJavaResult(sqlNetFile.toString() + "#" + value.trim());
	}

	/**
	 * @param value value of SQLNET.AUTHENTICATION_SERVICES, e.g. (BEQ, TCPS)
	 * @param windows whether the host is Windows
	 * @return true when the listed services allow operating system authentication
	 */
	static boolean osAuthenticationAllowed(final String value, final boolean windows)
	{
		final List<String> services = Arrays.stream(value.replaceAll("[()]", " ").split("[,\\s]+"))
				.map(s -> s.trim().toUpperCase(Locale.ENGLISH))
				.filter(s -> !s.isEmpty())
				.collect(Collectors.toList());
		if (services.contains("ALL")) {
			return true;
		}
		if (windows) {
			return services.contains("NTS");
		}
		return !services.contains("NONE");
	}
}
