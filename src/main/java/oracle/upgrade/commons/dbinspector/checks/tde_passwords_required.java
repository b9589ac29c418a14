package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.utils.wallet.KeyStoreUtils;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStoreAliasHelper;
import oracle.upgrade.autoupgrade.utils.security.keystore.PasswordGroup;
import oracle.upgrade.autoupgrade.utils.wallet.KeyStoreStatus;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * Check that the TDE keystore password of the database was loaded into the utility's keystore
 * (-load_password) when the database uses TDE with a password keystore (no auto-login): the job
 * must open the keystore after restarting the database.
 */

@CheckInfo(
		contact = "dev_foxtrot",
		fixable = false,
		lastModified = "06/29/22"
		)

public class tde_passwords_required<CONFIG extends CommonConfig,
STAGE extends Enum<STAGE> & StageMethods,
CONTEXT extends Enum<CONTEXT>,
JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB>
{

	public tde_passwords_required(final CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine)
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
	public Action checkCode(final String oh, final String conName) throws SQLException, CommonException
	{
		// not using TDE
		if (!engine.isTdeInUseInAnyContainer()) {
			return Action.newJavaResult("SUCCESS");
		}

		KeyStoreStatus status = KeyStoreUtils.getKeyStoreDetailsForDb(sql, logger).getDerivedStatus();
		if (status != KeyStoreStatus.PASSWORD_KEYSTORE) {
			// an auto-login keystore opens without a password
			return Action.newJavaResult("SUCCESS");
		}

		final String alias = KeyStoreAliasHelper.getAlias(PasswordGroup.TDE, config.getSid(), null);
		if (KeyStore.getInstance().hasAlias(alias)) {
			return Action.newJavaResult("SUCCESS");
		}
		return Action.newJavaResult(config.getSid());
	}
}
