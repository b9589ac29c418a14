/*
 * Decides whether the global Windows credential file may be deleted. It checks three conditions in
 * order: the run mode is deploy, upgrade or system restore; a config with a global Windows
 * credential exists; and that config asks for the file to be deleted. The first failed check logs
 * its reason and yields empty.
 */
package oracle.commonx.windows.credentials;

import java.util.Optional;

import oracle.commons.boot.BootSettingConstants;
import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.logger.UpgLogger;

public final class WindowsGlobalCredentialsDeleter<CONFIG extends CommonConfig, JOB extends CommonJob<?, ?, JOB>>
		extends WindowsCredentialsDeleter<CONFIG> {

	private final CommonSettings<CONFIG, ?, JOB> settings;

	public WindowsGlobalCredentialsDeleter(final CommonSettings<CONFIG, ?, JOB> settings, final UpgLogger logger) {
		super(logger);
		this.settings = settings;
	}

	@Override
	protected Optional<CONFIG> validateDeletion() {
		logger.info(lang.entxt("START"));
		
		// Any other mode keeps the credential file.
		final boolean credentialDeletionMode = settings.getDepMode().isDeploy() 
				|| settings.getDepMode().isUpgrade()
				|| settings.isSystemRestore();
		
		if (!credentialDeletionMode) {
			logger.info(lang.entxt("RLWC_NOT_DEPLOY", BootSettingConstants.UTILITY_NAME));
			return Optional.empty();
		}
		
		Optional<CONFIG> configOpt = settings.findOptionalConfigWithGlobalWindowsCred();
		
		if (!configOpt.isPresent()) {
            logger.info(lang.entxt("RLWC_NO_CONFIG_FOUND"));
			return Optional.empty();
		}
		
		final CONFIG config = configOpt.get();
		// A config can hold the credential yet still opt out of deleting the file.
		if (!config.isDeleteWinCredentialFile()) {
            logger.info(lang.entxt("RLWC_NOT_REMOVE_FILE", BootSettingConstants.UTILITY_NAME));
			return Optional.empty();
		}
		
		// END is logged only on this success path.
		logger.info(lang.entxt("END"));
		return configOpt;
	}
}
