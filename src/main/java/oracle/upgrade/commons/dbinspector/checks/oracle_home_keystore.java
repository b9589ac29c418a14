package oracle.upgrade.commons.dbinspector.checks;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.utils.wallet.KeyStoreDetails;
import oracle.commonx.utils.wallet.KeyStoreUtils;
import oracle.upgrade.autoupgrade.utils.wallet.WalletUtilities;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * Check that the TDE keystore is not stored inside the source Oracle home when the database
 * moves to another home: the new home would not find it.
 */

@CheckInfo(
		contact = "dev_foxtrot",
		fixable = false,
		lastModified = "06/29/22"
		)

public class oracle_home_keystore<CONFIG extends CommonConfig,
STAGE extends Enum<STAGE> & StageMethods,
CONTEXT extends Enum<CONTEXT>,
JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB>
{

	public oracle_home_keystore(final CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine)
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
	public Action checkCode(final String oh, final String conName) throws SQLException
	{
		final String sourceHome = config.getSourceHome();
		final String targetHome = config.getTargetHome();
		// the database stays in its home
		if (sourceHome == null || sourceHome.equals("N/A") || targetHome == null || targetHome.equals("N/A")
				|| Paths.get(sourceHome).normalize().equals(Paths.get(targetHome).normalize())) {
			return Action.newJavaResult("SUCCESS");
		}

		// not using TDE
		if (!engine.isTdeInUseInAnyContainer()) {
			return Action.newJavaResult("SUCCESS");
		}

		final KeyStoreDetails details = KeyStoreUtils.getKeyStoreDetailsForDb(sql, logger);
		String ksDir = details.getWalletDir();
		if (ksDir == null || ksDir.trim().isEmpty()) {
			ksDir = new WalletUtilities(config, logger).getWalletLocation(sql.getEnv());
		}

		final Path keystore = Paths.get(ksDir.trim()).toAbsolutePath().normalize();
		final Path home = Paths.get(sourceHome).toAbsolutePath().normalize();
		if (keystore.startsWith(home)) {
			return Action.newJavaResult(ksDir.trim() + "#" + sourceHome + "#" + targetHome);
		}

		return Action.newJavaResult("SUCCESS");
	}
}
