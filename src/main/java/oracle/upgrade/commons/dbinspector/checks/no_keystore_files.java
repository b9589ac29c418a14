package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.CommonWorkOption;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.utils.wallet.KeyStoreUtils;
import oracle.upgrade.autoupgrade.utils.wallet.KeyStoreStatus;
import oracle.upgrade.autoupgrade.utils.wallet.WalletUtilities;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * Check that keystore files are present when TDE is in use
 */

@CheckInfo(
		contact = "dev_foxtrot",
		fixable = false,
		lastModified = "06/29/22"
		)

public class no_keystore_files<CONFIG extends CommonConfig,
STAGE extends Enum<STAGE> & StageMethods,
CONTEXT extends Enum<CONTEXT>,
JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB>
{

	public no_keystore_files(final CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine)
	{
		super(engine);
		PDBCompatible   = true;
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
		CommonWorkOption workOption = config.getCommonWorkOption();
		if (! workOption.isInPlaceUpgrade() && workOption.pluginBeforeUpgrade()) {
			return Action.newJavaResult("SUCCESS");
		}

		// not using TDE
		if (!engine.isTdeInUse(conName)) {
			return Action.newJavaResult("SUCCESS");
		}

		KeyStoreStatus status = KeyStoreUtils.getKeyStoreDetailsForDb(sql, logger).getDerivedStatus();
		if (statusFailure(status)) {
			WalletUtilities wu = new WalletUtilities(config, logger);
			String ksDir = wu.getWalletLocation(sql.getEnv());
			return Action.newJavaResult(sql.getEnv().getTNSAdmin().orElse("N/A")+"#"+ksDir);
		}

		return Action.newJavaResult("SUCCESS");
	}

	static boolean statusFailure(KeyStoreStatus status)
	{
		return status==KeyStoreStatus.NO_FILES;
	}
}
