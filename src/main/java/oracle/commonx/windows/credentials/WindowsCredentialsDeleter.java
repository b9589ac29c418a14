/*
 * Template for deleting a Windows credential file. validateAndDelete does nothing off Windows. On
 * Windows it asks the subclass's validateDeletion for a config and, only when one is returned,
 * deletes the file named by that config's credential setting.
 */
package oracle.commonx.windows.credentials;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import oracle.commons.boot.BootSettingConstants;
import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.WIN102;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

public abstract class WindowsCredentialsDeleter<CONFIG extends CommonConfig> {
	protected final Language lang = Language.getInstance();
	protected final UpgLogger logger;
	
	public WindowsCredentialsDeleter(final UpgLogger logger) {
		this.logger = logger;
	}
	
	/**
	 * Returns a config only when its credential file should be removed; empty means skip deletion.
	 */
	protected abstract Optional<CONFIG> validateDeletion();

	public void validateAndDelete() throws WIN102 {
		logger.info(lang.entxt("START"));
		
		if (!Utilities.isWindows())  {
			logger.info(lang.entxt("RLWC_NOT_WINDOWS"));
			return;
		}
		
		
		final Optional<CONFIG> configOpt = validateDeletion();
		
		if (configOpt.isPresent()) {
			//Has implicitly checked that Windows Credential File should be removed
			CONFIG config = configOpt.get();
			// A relative setting is resolved against the process working directory.
			Path winCredFilePath = Paths.get(config.getWinCredential()).toAbsolutePath();
						
			try {
				// A file that is already absent is not an error and is not logged.
				final boolean isFileDeleted = Files.deleteIfExists(winCredFilePath);
				if (isFileDeleted) {
					logger.info(lang.entxt("RWC_FILE_REMOVED", BootSettingConstants.UTILITY_NAME));
				}
			} catch (IOException e) {
				// The IOException is wrapped with the utility's filesystem name, or "N/A" when no
				// utility is set.
				throw new WIN102(
						e, 
						BootSettings.getOptions()
							.getUtility()
							.map(Utility::getFilesystemName)
							.orElse("N/A")
						);
			}
		}
		
		logger.info(lang.entxt("END"));
	}
	
	
}
