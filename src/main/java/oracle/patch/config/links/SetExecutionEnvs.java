/*
 * On first execution only, builds an execution environment for each prefix that has a source home
 * set and registers it on the gear. Each environment is built from that prefix's source home, SID,
 * Oracle base, TNS and LDAP admin directories and the gear's SQL file directory. Prefixes without
 * a source home get no environment, so later getEnv lookups for them come back empty.
 */
package oracle.patch.config.links;

import oracle.commons.config.CommonConfigParameters;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.patch.config.PatchSettingsGear;

public class SetExecutionEnvs extends CLILink<PatchSettingsGear> {
	private final Language lang = Language.getInstance();

	@Override
	public void process(final PatchSettingsGear gear) {
		final UpgLogger logger = gear.getLogger();

		if (!gear.isFirstExecution()) {
			logger.info(lang.entxt("SKIPPING_LINK", getClass().getName()));
			nextLink(gear);
			return;
		}

		gear.getBuilderMap()
			.forEach((prefix, builder) ->
			{
				if (!gear.getPrefixInfo(prefix).isSourceHomeSet()) return;

				final ExecutionEnv env = new ExecutionEnv.ExecutionEnvBuilder(CommonConfigParameters.sourceHome.getValue(prefix))
					.oracleSid(CommonConfigParameters.sid.getValue(prefix))
					.oracleBase(gear.getOracleBaseOrElse(prefix, 0))
					.tnsAdmin(CommonConfigParameters.sourceTnsAdminDir.getValue(prefix))
					.ldapAdmin(CommonConfigParameters.sourceLdapAdminDir.getValue(prefix))
					.setEnvPath(gear.getSqlFileDir())
					.build();
				gear.addEnv(prefix, env);
			});

		nextLink(gear);
	}
}
