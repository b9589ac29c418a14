package oracle.patch.updater;

import java.util.Optional;

import oracle.commons.aru.AruUtils;
import oracle.commons.config.Settings;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.ARU102;
import oracle.commons.utils.errors.ARU103;
import oracle.commons.utils.errors.ARU109;
import oracle.commons.utils.errors.ARU110;
import oracle.commons.utils.errors.HTTP100;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.PatchSettings;
import oracle.patch.config.PatchSettingsFromGear;
import oracle.patch.config.PatchSettingsGear;
import oracle.patch.config.platform.AruPlatformDetails;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.pojo.GoldImage;
import oracle.patch.pojo.PatchApply;
import oracle.patch.utils.errors.AutoPatchException;
import oracle.patch.utils.errors.UPDATER100;
import oracle.patch.utils.errors.UPDATER101;
import oracle.patch.utils.errors.UPDATER104;
import oracle.patch.utils.errors.UPDATER105;
import oracle.patch.utils.errors.UPDATER108;
import oracle.patch.utils.errors.UPDATER112;

/**
 * Validates the required information to configuration the gold image by using the updater.
 */
public class ValidateGoldImage extends CLILink<PatchSettingsGear> {
	OracleUpdater updater;
	UpgLogger logger;
	private final Language lang = Language.getInstance();
	AutoPatchException authenticationFaiure;

	@Override
	public void process(PatchSettingsGear gear) {
		if (!gear.isFirstExecution() || gear.isLoadPassword()) {
			nextLink(gear);
			return;
		}

		boolean noSettings = !Settings.isSettingsDefined();
		if (noSettings) {
			PatchSettingsFromGear.setSettingsFromGear(gear);
		}

		updater = OracleUpdater.getInstance();
		logger = updater.getLogger();
		logger.info(lang.entxt("START"));
		for (PatchConfigBuilder builder : gear.getBuilderMap().values()) {
			String prefix = builder.getPrefix();
			logger.info(lang.entxt("LOG_ONE_VALUE", prefix));
			if (!builder.isDownload() && gear.getDeployMode() != DeployMode.DOWNLOAD) {
				builder.downloadGoldImage(GoldImage.NO);
				continue;
			} else if (gear.getDeployMode() == DeployMode.CREATE_HOME) {
				builder.downloadGoldImage(builder.getConfigGoldImage());
				continue;
			}

			UpdaterInfoPerPrefix.add(builder);
			try {
				processForConfig(builder);
				logger.info(lang.entxt("LOG_ONE_VALUE", UpdaterInfoPerPrefix.get(builder)));
			} catch (HTTP100|UPDATER104|UPDATER105|UPDATER108 e) {
				// Instead of failing later in the download process just fail here.
				throw new ConfigurationError(lang.txt("VDGI_FAILURE", prefix), e);
			}
		}

		if (noSettings) {
			PatchSettings.reset();
		}

		logger.info(lang.entxt("STOP"));
		nextLink(gear);
	}

	/**
	 * Main entry point to begin trying to validate updater setup for a configuration
	 * @param builder
	 * @throws HTTP100
	 * @throws UPDATER104
	 * @throws UPDATER105
	 * @throws UPDATER108
	 */
	private void processForConfig(PatchConfigBuilder builder) throws HTTP100, UPDATER104, UPDATER105, UPDATER108 {
		GoldImage goldImage = builder.getConfigGoldImage(), downloadGoldImage;
		logger.info(lang.entxt("LOG_ONE_VALUE", goldImage));
		switch (goldImage) {
			case AUTO:
				// All other operations will be done in auto.
				downloadGoldImage = auto(builder);
				logger.info(lang.entxt("LOG_ONE_VALUE", downloadGoldImage));
				if (downloadGoldImage == GoldImage.YES) {
					logger.info(lang.entxt("VDGI_AUTO_CHANGE_YES", builder.getPrefix(), downloadGoldImage));
				} else {
					logger.info(lang.entxt("VDGI_AUTO_CHANGE_NO", builder.getPrefix(), downloadGoldImage));
				}
				break;
			case ALL:
				allOrYes(builder, goldImage);
				downloadGoldImage = GoldImage.ALL;
				break;
			case YES:
				allOrYes(builder, goldImage);
				downloadGoldImage = GoldImage.YES;
				break;
			case NO:
				downloadGoldImage = GoldImage.NO;
				break;
			default:
				throw new IllegalArgumentException(goldImage.name());
		}

		logger.info(lang.entxt("LOG_ONE_VALUE", downloadGoldImage));
		builder.downloadGoldImage(downloadGoldImage);

		// Always remove opatch for ALL
		boolean removeOPatchAll = downloadGoldImage == GoldImage.ALL;

		// Remove OPatch if gold image is yes and no bug numbers are defined
		boolean removeOPatchYes = ((downloadGoldImage == GoldImage.YES) && builder.getPatchApplyBugNumbers().isEmpty());
		logger.info(lang.entxt("LOG_TWO_VALUES", removeOPatchAll, removeOPatchYes));
		if (removeOPatchAll || removeOPatchYes) {
			logger.info(lang.entxt("VDGI_REMOVE_OPATCH", builder.getPrefix()));
			builder.getPatchApplyMap().remove(PatchApply.OPATCH);
		}

		logger.info(lang.entxt("STOP"));
	}

	/**
	 * Step through checking all the information required for updater to work with gold image.
	 * If any of there checks fail then it just returns NO. If it can populate all the information
	 * with no issues it will then validate the keystore with CSI account to ensure that will work.
	 * @param builder
	 * @return
	 * @throws HTTP100
	 * @throws UPDATER104
	 * @throws UPDATER105
	 * @throws UPDATER108
	 */
	GoldImage auto(PatchConfigBuilder builder) throws HTTP100, UPDATER104, UPDATER105, UPDATER108 {
		logger.info(lang.entxt("START"));
		try {
			AruUtils.getInstance().canConnectToAru();
		} catch (ARU102 | ARU103 | ARU109 | ARU110 e) {
			// MOS isn't available at this time so just return NO
			logger.info(lang.entxt("VDGI_NO_MOS_CONNECTION", e.getCustomCause(false)), e);
			return GoldImage.NO;
		}

		if (!PatchUtilities.hasPublicPrivateKeys()) {
			// The public private key doesn't exist and can't be created, so just return NO
			logger.info(lang.entxt("VDGI_NO_KEY_PAIR"));
			return GoldImage.NO;
		}

		Optional<UpdaterRegisterInfo> regInfoWithoutCSI = authenticateWithUpdater(false);
		if (!regInfoWithoutCSI.isPresent()) {
			// The updater cannot authenticate a connection at this time so just return NO
			logger.info(lang.entxt("VDGI_NO_UPDATER_CONNECTION", getCauseFromHttpResponse()));
			return GoldImage.NO;
		}

		if (!UpdaterUtils.keystoreHasCSIAlias()) {
			//  No CSI alias in the keystore, so just return NO
			logger.info(lang.entxt("VDGI_NO_CSI_ALIAS"));
			return GoldImage.NO;
		}

		if (!builder.getPatchApplyMap().containsKey(PatchApply.RU)) {
			// RU is not in the patch list so just return NO
			logger.info(lang.entxt("VDGI_RU_REQUIRED"));
			return GoldImage.NO;
		}

		if (builder.getAruPlatformDetails() != AruPlatformDetails.LINUX_X64) {
			// Not an Linux-x86-64 installation so just return NO
			logger.info(lang.entxt("VDGI_LINUX_X64_REQUIRED"));
			return GoldImage.NO;
		}

		findLatestVersion(builder, regInfoWithoutCSI.get());
		if (checkForOldRuVersion(builder)) {
			// The RU version is old enough that updater doesn't have it so just return NO
			logger.info(lang.entxt("VDGI_UPDATER_NO_RU", builder.getPrefix()));
			return GoldImage.NO;
		}

		Optional<UpdaterRegisterInfo> regInfoWithCSI = authenticateWithUpdater(true);
		// Test that the useCSI works with updater.
		if (regInfoWithCSI.isPresent()) {
			logger.info(lang.entxt("STOP"));
			// It all looks good so return YES
			return GoldImage.YES;
		} else {
			logger.info(lang.entxt("VDGI_NO_UPDATER_CONNECTION_WITH_CSI", getCauseFromHttpResponse()));
			return GoldImage.NO;
		}
	}

	/**
	 * Validate that can use either ALL or YES for the gold image with a configuration. Message the
	 * cause of the problem without wrapping the exception.
	 * @param builder
	 * @param goldImage
	 * @throws HTTP100
	 * @throws UPDATER104
	 * @throws UPDATER105
	 * @throws UPDATER108
	 */
	void allOrYes(PatchConfigBuilder builder, GoldImage goldImage) throws HTTP100, UPDATER104, UPDATER105, UPDATER108 {
		logger.info(lang.entxt("START"));
		if (!UpdaterUtils.keystoreHasCSIAlias() || !AruUtils.keystoreHasARUCredentials()) {
			// No CSI alias or ARU credentials in the keystore, so fail with error and don't wrap exception.
			throw new ConfigurationError(lang.txt("VDGI_NO_CREDENTIALS", builder.getPrefix()));
		}

		if (!PatchUtilities.hasPublicPrivateKeys()) {
			// The Public private key doesn't exist and can't be created, so fail with error
			// and don't wrap exception.
			throw new ConfigurationError(lang.txt("VDGI_NO_KEY_PAIR", builder.getPrefix()));
		}

		Optional<UpdaterRegisterInfo> regInfoWithoutCSI = authenticateWithUpdater(false);
		if (!regInfoWithoutCSI.isPresent()) {
			// The updater cannot authenticate a connection at this time so fail with error
			throw new ConfigurationError(lang.txt("VDGI_NO_UPDATER_CONNECTION", getCauseFromHttpResponse()));
		}

		if (!builder.getPatchApplyMap().containsKey(PatchApply.RU)) {
			// RU is not in the patch list so fail with error and don't wrap exception.
			throw new ConfigurationError(lang.txt("VDGI_RU_REQUIRED"));
		}

		if (builder.getAruPlatformDetails() != AruPlatformDetails.LINUX_X64) {
			// Not an Linux-x86-64 installation so fail with error and don't wrap exception.
			throw new ConfigurationError(lang.txt("VDGI_LINUX_X64_REQUIRED"));
		}

		findLatestVersion(builder, regInfoWithoutCSI.get());
		if (checkForOldRuVersion(builder)) {
			// The RU version is old enough that updater doesn't have it so fail with error
			throw new ConfigurationError(lang.txt("VDGI_UPDATER_NO_RU", builder.getPrefix()));
		}

		Optional<UpdaterRegisterInfo> regInfoWithCSI = authenticateWithUpdater(true);
		if (!regInfoWithCSI.isPresent()) {
			throw new ConfigurationError(lang.txt("VDGI_NO_UPDATER_CONNECTION_WITH_CSI", getCauseFromHttpResponse()));
		}

		if ((goldImage == GoldImage.ALL) && !builder.getPatchApplyBugNumbers().isEmpty()) {
			try {
				AruUtils.getInstance().canConnectToAru();
			} catch (ARU102 | ARU103 | ARU109 | ARU110 e) {
				// MOS isn't available at this time so fail with error
				throw new ConfigurationError(lang.txt("VDGI_NO_MOS_CONNECTION", e.getCustomCause(false)), e);
			}
		}

		logger.info(lang.entxt("STOP"));
	}

	/**
	 * Does a request to updater and obtains the latest JSON so it can extract the recommended version.
	 * That value is then saved to the UpdaterInfoPerPrefix
	 * @param builder
	 * @param regInfoWithoutCSI
	 * @throws UPDATER104
	 * @throws UPDATER105
	 * @throws UPDATER108
	 * @throws HTTP100
	 */
	void findLatestVersion(PatchConfigBuilder builder, UpdaterRegisterInfo regInfoWithoutCSI) throws UPDATER104, UPDATER105,
			UPDATER108, HTTP100 {
		logger.info(lang.entxt("START"));
		// Make sure Updater can see the latest version
		char[] json = UpdaterRequests.getRequestJSON(builder);
		logger.info(lang.entxt("LOG_ONE_VALUE", new String(json)));
		UpdaterJsonResponse requestResponse = updater.requestResponse(json, regInfoWithoutCSI);
		UpdaterJsonResponseQuery responseQuery = requestResponse.getResponseQuery();
		Optional<String> recommendedVersionO = responseQuery.getRecommendedVersion();
		logger.info(lang.entxt("LOG_ONE_VALUE", recommendedVersionO));
		if (!recommendedVersionO.isPresent()) {
			String responseMessage = responseQuery.getMessage().orElse(lang.txt("URD_NO_MESSAGE"));
			throw new ConfigurationError(lang.txt("VDGI_NO_RECOMMENDED_VERSION", responseMessage));
		}
		UpdaterInfoPerPrefix.get(builder)
				.ifPresent(info -> info.setLatestVersion(recommendedVersionO.get()));
		logger.info(lang.entxt("STOP"));
	}

	/**
	 * Compares the RU version against the latest recommended version stored in the
	 * UpdaterInfoPerPrefix and returns true if the RU version is too old to use.
	 * @param builder
	 * @return true if RU is too old for processing.
	 */
	private boolean checkForOldRuVersion(PatchConfigBuilder builder) {
		String ruVersion = builder.getRUVersion().orElse(null);
		logger.info(lang.entxt("LOG_ONE_VALUE", ruVersion));

		if (ruVersion == null) {
			// No RU version to compare against
			return false;
		}

		UpdaterInfoPerPrefix prefixInfo = UpdaterInfoPerPrefix.getOrElse(builder);
		String recommendedVersion = prefixInfo.getLatestVersion();

		if (Utilities.cmpVersions(ruVersion, recommendedVersion) > 0) {
			// RU version is newer than the recommended version
			throw new ConfigurationError(lang.txt("VDGI_VERSION_DOES_NOT_EXIST", ruVersion));
		}

		int adjustment = PatchUtilities.getReleaseDifference(ruVersion, recommendedVersion);
		logger.info(lang.entxt("LOG_THREE_VALUES", ruVersion, recommendedVersion, adjustment));
		prefixInfo.setAdjustment(ruVersion, adjustment);
		logger.info(lang.entxt("STOP"));
		return (adjustment > 2);
	}

	/**
	 * Starts a register attempt with the updater site to get a registration value, then
	 * it does a verify. If all that works it returns the register info. If anything fails then
	 * this just returns an empty Optional.
	 * @param useCSI
	 * @return Optional UpdaterRegisterInfo
	 */
	Optional<UpdaterRegisterInfo> authenticateWithUpdater(boolean useCSI) {
		logger.info(lang.entxt("START"));
		try {
			UpdaterRegisterInfo regInfo = updater.register(useCSI);
			updater.verify(regInfo);
			return Optional.of(regInfo);
		} catch (UPDATER100 | UPDATER101 | UPDATER105 | UPDATER112 e) {
			authenticationFaiure = e;
			logger.warn("", e);
			return Optional.empty();
		} finally {
			logger.info(lang.entxt("STOP"));
		}
	}

	public String getCauseFromHttpResponse() {
		Throwable cause = (authenticationFaiure != null) ? authenticationFaiure.getCause() : null;
		return PatchUtilities.getCauseFromHttpResponse(cause, logger);
	}
}
