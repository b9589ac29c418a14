/*
 * Validates each prefix's patch configuration in two passes, run as links over a shared
 * PatchSettingsGear. The initial instance collects every parameter's raw value per prefix and runs
 * each validator in PatchConfigParameters.validationMap against that prefix's builder. It gathers
 * all failures into one ConfigurationError, and only then runs the per-prefix checks on folder,
 * credential file, stats degree and RAC rolling options. The final instance runs checks that read
 * the patch apply map, versions and database role, and it throws on the first failure. Both passes
 * act only on the gear's first execution and hand the gear to the next link when they finish
 * without error.
 */
package oracle.patch.config.links;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.commons.boot.Utility;
import oracle.commons.config.CommonConfigParameters;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.pojos.DatabaseRole;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.patch.config.AutoPatchPrefixInfo;
import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.PatchConfigParameters;
import oracle.patch.config.PatchSettingsGear;
import oracle.patch.config.ValidationSupplier;
import oracle.patch.config.validators.DirectoryValidator;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.pojo.PatchApply;
import oracle.patch.pojo.PatchMethod;
import oracle.upgrade.autoupgrade.utils.pojos.RacRollingOptions;

/**
 * Validates the configuration parameters of every prefix. The initial instance validates
 * the raw parameter values; the final instance runs the checks that need query results.
 */
public class ValidateConfigParameters extends CLILink<PatchSettingsGear>{
	
	/**
	 * True for the instance from initialValidations(), which checks raw parameter values; false
	 * for finalValidations(), which runs the checks that need query results.
	 */
	private final boolean initialValidations;
	/**
	 * Set from the gear in process; folderIsWritable and winCredentialPathValidation fill it
	 * themselves when it is null, so they can be called without process.
	 */
	private UpgLogger logger;
	
	private final Language lang = Language.getInstance();

	/**
	 * Private, so instances come only from the two factory methods.
	 */
	private ValidateConfigParameters(boolean initialValidations) {
		this.initialValidations = initialValidations;
	}
	
	public static ValidateConfigParameters initialValidations() {
		return new ValidateConfigParameters(true);
	}
	
	public static ValidateConfigParameters finalValidations() {
		return new ValidateConfigParameters(false);
	}

	@Override
	public void process(PatchSettingsGear gear) {
		logger = gear.getLogger();
		
		// This should only be run the first time.
		if(!gear.isFirstExecution()) {
			logger.info(lang.entxt("SKIPPING_LINK", this.getClass().getName()));
			// Later executions validate nothing but must still continue the chain.
			this.nextLink(gear);
			return;
		}
		
		if(initialValidations) {
			runParameterValidations(gear);
		}
		else {
			// In this pass each check throws at once, so the first failing prefix stops the checks
			// of the rest.
			gear.getBuilderMap().forEach((prefix, builder) -> {
				additionalValidationsAfterQueries(gear, builder, prefix);
			});
		}
		
		this.nextLink(gear);
	}
	
	private void runParameterValidations(PatchSettingsGear gear) {
		List<String> errors = new ArrayList<>();
		gear.getBuilderMap().forEach((prefix, builder) -> {
			// The builder must know its gear and prefix before any validator writes into it.
			builder.setGear(gear, prefix);
			
			Map<ConfigParameter, String> rawValues = new HashMap<>();
			
			for(ConfigParameter param : gear.getAllParams()) {
				// Local parameters are read for this prefix; global ones have a single value
				// shared by every prefix.
				rawValues.put(param, param.isLocal() ? param.getValue(prefix) : param.getGlobalValue());
			}

			PatchConfigParameters.validationMap.forEach((param, validator) -> {
				String rawValue = rawValues.get(param);
				// Every parameter in validationMap must also be in gear.getAllParams(); a missing
				// one throws with the parameter name instead of being reported as a user error.
				if(rawValue == null) {
					throw new IllegalArgumentException(param.getName());
				}

				// An empty Optional means the value passed; otherwise both strings of the returned
				// pair are logged and the second is collected for the combined message.
				validator.get(rawValue, prefix, param.getName())
					.validateAndBuild(builder)
					.ifPresent(strings -> {
						logger.error(strings[0], strings[1]);
						errors.add(strings[1]);
					});
			});
		});
		
		// Throw an error 
		if( !errors.isEmpty() ) {
			// Failures from all prefixes are reported together, one per line, so the user sees
			// every bad value in one run.
			throw new ConfigurationError(lang.txt("VCP_MSG1", 
					String.join(Constants.NEW_LINE, errors)));
		}
		
		// Runs only after every raw value passed, because these checks read what the validators
		// stored in the builders.
		gear.getBuilderMap().forEach((prefix, builder) -> 
			additionalValidations(gear, builder, prefix)
		);
	}
	
	private void additionalValidations(PatchSettingsGear gear, PatchConfigBuilder builder, String prefix) {
		evaluateWhetherQueriesAreNeeded(gear, builder, prefix);
		folderIsWritable(gear, builder, prefix);
		winCredentialPathValidation(gear, builder, prefix);
		winCredentialSetForDelete(prefix);
		validateParallelStatsDegree(prefix);
		validateRacRollingPatching(builder, prefix);
	}
	
	/**
	 * These are the validations that need values from the queries.
	 * @param gear
	 * @param builder
	 * @param prefix
	 */
	private void additionalValidationsAfterQueries(PatchSettingsGear gear, PatchConfigBuilder builder, String prefix) {
		// Runs first because it expands the apply map that every later check reads.
		expandPatchApplyList(builder, prefix);
		requirePatchApplyRU(gear, builder, prefix);
		ojvmVersionNotLessThanRU(gear, builder, prefix);
		isRUVersionCompatibleForMRP(builder, prefix);
		checkTargetVersion(gear, builder, prefix);
		// The Oracle Linux 9 flag comes from oracle.patch.context.Constants, not from the builder,
		// so it is the same for every prefix.
		ol9Requires1922(oracle.patch.context.Constants.ORACLE_LINUX_VERSION_9, builder, prefix);
		validateRoleExecutionConfiguration(gear, builder, prefix);
	}
	
	void expandPatchApplyList(PatchConfigBuilder builder, String prefix) {
		builder.expandPatchApplyList();
		
		// The source major version selects which apply modes are rejected.
		int majorVersion = builder.getSourceMajorVersionOrElse();
		List<PatchApply> unsupportedModes = PatchApply.getUnsupportedModes(majorVersion);
		
		// Validate modes in PatchApply
		Optional<PatchApply> invalidMode = builder.getPatchApplyMap()
				.keySet()
				.stream()
				.filter(unsupportedModes::contains)
				.findFirst();
		
		// Only the first unsupported mode found is named in the error.
		invalidMode.ifPresent(apply -> {
			throw new ConfigurationError(lang.txt("VCP_INVALID_PATCH_APPLY", prefix, apply, majorVersion));
		});
	}

	/**
	 * Ensure Release Update is specified if running as 'out-of-place',
	 * unless downloading.
	 */
	void requirePatchApplyRU(PatchSettingsGear gear, PatchConfigBuilder builder, String prefix) {
		PatchMethod patchMethod = builder.getPatchMethod();

		// Only out-of-place patching requires an RU.
		if (patchMethod != PatchMethod.OUTOFPLACE) {
			return;
		}

		// If we're running download, then we can skip this check
		if (gear.getDeployMode().isDownload()) {
			return;
		}

		// Only the key is checked, so an RU entry with an empty list passes.
		if (!builder.getPatchApplyMap().containsKey(PatchApply.RU)) {
			throw new ConfigurationError(lang.txt("VCP_NO_RU", prefix));
		}
	}
	
	void isRUVersionCompatibleForMRP(PatchConfigBuilder builder, String prefix) {
		Map<PatchApply, List<Integer>> applyMap = builder.getPatchApplyMap();
		
		List<Integer> ruList = applyMap.getOrDefault(PatchApply.RU, Collections.emptyList());
		
		// Counts distinct map keys among RU and MRP, so a count of 2 means both were requested.
		long applyCount = builder.getPatchApplyMap().keySet().stream()
				.filter(x -> x == PatchApply.RU || x == PatchApply.MRP).count();
		
		// Only relevant when both RU and MRP are requested
		if (applyCount != 2) 
			return;
		
		if (!builder.getAruPlatformDetails().isLinux()) {
			throw new ConfigurationError(lang.txt("VCP_MRP_IN_LINUX_ONLY"));
		}
		
		// The Linux check above still applies when the RU list is empty; only the version
		// comparison is skipped.
		if (ruList.isEmpty()) return;
		
		int majorVersion = builder.getSourceMajorVersionOrElse();
		// Only the first RU in the list is compared. With source major 19, RU 19.16 compares equal
		// and fails the newer-than rule while 19.17 passes; with major 23, RU 23.26 itself passes.
		String ruVersion = PatchUtilities.convertToDotVersion(ruList.get(0));

		// Any major version other than 23 falls into the 19.16 rule.
		if (majorVersion == 23) {
			// MRP requires RU 23.26 or later
			if (Utilities.cmpVersions(ruVersion, "23.26") < 0)
				throw new ConfigurationError(lang.txt("VCP_INVALID_RU_23_MRP_MISMATCH", prefix));
		}
		else {
			// MRP requires an RU newer than 19.16
			if (Utilities.cmpVersions(ruVersion, "19.16") <= 0)
				throw new ConfigurationError(lang.txt("VCP_INVALID_RU_19_MRP_MISMATCH", prefix));
		}
	}
	
	/**
	 * If OJVM is requested and we are not only downloading, then an RU must be requested as well.
	 * The OJVM patch must have the same major version as the RU and must not be older than it.
	 * @param gear
	 * @param builder
	 * @param prefix
	 */
	void ojvmVersionNotLessThanRU(PatchSettingsGear gear, PatchConfigBuilder builder, String prefix) {
		Map<PatchApply, List<Integer>> applyMap = builder.getPatchApplyMap();
		List<Integer> ruList = applyMap.getOrDefault(PatchApply.RU, Collections.emptyList());
		List<Integer> ojvmList = applyMap.getOrDefault(PatchApply.OJVM, Collections.emptyList());
		
		// Without OJVM there is nothing to compare.
		if(ojvmList.isEmpty()) {
			return;
		}
		
		// A download may request OJVM with no RU key at all; an RU key with an empty list still
		// fails below.
		if(applyMap.get(PatchApply.RU) == null && gear.getDeployMode().isDownload()) {
			return;
		}
		
		if(ruList.isEmpty()) {
			throw new ConfigurationError(lang.txt("VCP_INVALID_OJVM_RU_NOT_SPECIFIED", prefix));
		}
		
		String ojvmVersion = PatchUtilities.convertToDotVersion(ojvmList.get(0));
		String ruVersion = PatchUtilities.convertToDotVersion(ruList.get(0));

		// Only the first entry of each list is compared. OJVM 19.21 with RU 23.4 fails here; OJVM
		// 19.20 with RU 19.21 passes this check but fails the age check below; equal versions pass
		// both.
		if(Utilities.getMajorVersion(ojvmVersion) != Utilities.getMajorVersion(ruVersion)) {
			throw new ConfigurationError(lang.txt("VCP_INVALID_RU_OJVM_MISMATCH", prefix, ojvmVersion, ruVersion));
		}
		
		if(Utilities.cmpVersions(ojvmVersion, ruVersion) < 0) {
			throw new ConfigurationError(lang.txt("VCP_INVALID_OJVM_OLDER", prefix, ojvmVersion, ruVersion));
		}
	}
	
	void evaluateWhetherQueriesAreNeeded(PatchSettingsGear gear, PatchConfigBuilder builder, String prefix) {
		AutoPatchPrefixInfo prefixInfo = gear.getPrefixInfo(prefix);
		
		// Loading passwords needs queries only when both the SID and the source Oracle Home are set.
		boolean sidAndOHSet = prefixInfo.isSidSet() && prefixInfo.isSourceHomeSet();
		
		boolean runQueriesForLoadPassword = gear.isLoadPassword() && sidAndOHSet;
		
		// The database is queried when the deploy mode needs it, or when passwords are loaded for
		// a prefix whose SID and source home are both set.
		builder.setQueryDB(gear.getDeployMode().databaseRequired() || runQueriesForLoadPassword);
	}
	
	/**
	 * This check will ensure that the download folder is writable.
	 * @param gear
	 * @param builder
	 * @param prefix
	 */
	void folderIsWritable(PatchSettingsGear gear, PatchConfigBuilder builder, String prefix) {
		if(this.logger == null) {
			this.logger = gear.getLogger();
		}
		
		// Only download runs need a writable folder.
		if(!builder.isDownload()) {
			return;
		}
		
		List<String> errors = new ArrayList<>();
		String folder = builder.getFolder().toString();
		String paramName = PatchConfigParameters.folder.getName();
		
		ValidationSupplier<DirectoryValidator> writableValidator = DirectoryValidator
				.newOnlyWritableSupplier(b -> b::folder);
		writableValidator.get(folder, prefix, paramName)
			.validateAndBuild(builder).ifPresent(strings -> {
				logger.error(strings[0], strings[1]);
				errors.add(strings[1]);
		});
		
		if( !errors.isEmpty() ) {
			throw new ConfigurationError(lang.txt("VCP_MSG1", 
					String.join(Constants.NEW_LINE, errors)));
		}
	}
	
	void winCredentialPathValidation(PatchSettingsGear gear, PatchConfigBuilder builder, String prefix) {
		if(this.logger == null) {
			this.logger = gear.getLogger();
		}
		List<String> errors = new ArrayList<>();
		// Read straight from the parameter rather than from a raw value map, so this check does
		// not depend on runParameterValidations.
		String rawValue = PatchConfigParameters.winCredentialPath.getValue(prefix);
		String paramName = PatchConfigParameters.winCredentialPath.getName();
		ValidationSupplier<DirectoryValidator> validator = DirectoryValidator
				.newExistsIfDefinedSupplierRejectNo(b -> b::winCredential);
		validator.get(rawValue, prefix, paramName)
				.validateAndBuild(builder).ifPresent(strings -> {
				logger.error(strings[0], strings[1]);
				errors.add(strings[1]);
			});
		
		// Check the actual file if there is a Wincred
		Optional<String> winCredO = builder.getWinCredentialO();
		if(winCredO.isPresent()) {
			File xmlFile = new File(winCredO.get());
			// A missing file is added to the same list, so a bad directory and a missing file are
			// reported in one error.
			if(!xmlFile.exists()) {
				String localeError = lang.txt("LWC_XML_NOT_FOUND");
				logger.error(lang.entxt("LWC_XML_NOT_FOUND"), localeError);
				
				// Doesn't point to anything
				errors.add(localeError);
			}
		}
		
		if( !errors.isEmpty() ) {
			throw new ConfigurationError(lang.txt("VCP_MSG1", 
					String.join(Constants.NEW_LINE, errors)));
		}
	}
	
	void checkTargetVersion(PatchSettingsGear gear, PatchConfigBuilder builder, String prefix) {
		Optional<Integer> targetMajorVersionO = builder.getTargetMajorVersion();
		
		// not specified so nothing to check
		if(!targetMajorVersionO.isPresent()) {
			return;
		}
		
		int targetMajorVersion = targetMajorVersionO.get();
		
		// confirm that the target is supported.
		if(!PatchUtilities.checkMajorVersionIsSupported(gear, targetMajorVersion)) {
			String errorMessage = lang.txt("VCP_INVALID_TARGET_VERSION", targetMajorVersion,
					PatchUtilities.getSupportedVersionList(gear));
					
			throw new ConfigurationError(errorMessage);
		}
		
		// check to ensure RU is at the same value
		int ruVersion = PatchUtilities.extractDotVersionString(builder.getPatchApplyMap(), PatchApply.RU)
				.map(Utilities::getMajorVersion)
				.orElse(targetMajorVersion);

		if(ruVersion != targetMajorVersion) {
			throw new ConfigurationError(lang.txt("VCP_TARGET_VERSION_RU_MISMATCH", ruVersion, targetMajorVersion, prefix));
		}
		
		// check to ensure source has same major version
		int sourceMajorVersion = builder.getSourceMajorVersionOrElse();

		// The source home must have the same major version as the target.
		if(sourceMajorVersion != targetMajorVersion) {
			throw new ConfigurationError(lang.txt("VCP_TARGET_VERSION_SOURCE_MISMATCH", sourceMajorVersion, targetMajorVersion, prefix));
		}
	}
	
	void winCredentialSetForDelete(String prefix) {
		
		String deleteWinCredVal = PatchConfigParameters.deleteWinCredentialFile.getValue(prefix);
		
		// if default value, return 
		if (deleteWinCredVal.equalsIgnoreCase(PatchConfigParameters.deleteWinCredentialFile.getDefaultValue())) {
			return;
		}
		
		String wincredValue = PatchConfigParameters.winCredentialPath.getValue(prefix);
		// Deleting the credential file requires a credential path; "N/A" in any case means none is
		// set.
		if(wincredValue.equalsIgnoreCase("N/A")) {
			throw new ConfigurationError(lang.txt("LWC_NO_WINCRED_PATH"));
		}
		
		boolean isDeleteWinCredDefined = PatchConfigParameters.deleteWinCredentialFile.isDefinedLocally(prefix);
		boolean isLocalWinCredDefined = PatchConfigParameters.winCredentialPath.isDefinedLocally(prefix);
		
		// A locally set delete option needs a locally set path; a delete option that is not set
		// locally passes this check.
		if (isDeleteWinCredDefined && !isLocalWinCredDefined) {
			throw new ConfigurationError(lang.txt("LWC_WINCRED_NOT_LOCAL", prefix));
		}
	}
	
	void ol9Requires1922(boolean isOL9, PatchConfigBuilder builder, String prefix) {
		if(!isOL9) {
			return; // Oracle Linux version is not 9.x
		}
		
		Map<PatchApply, List<Integer>> applyMap = builder.getPatchApplyMap();
		
		List<Integer> ruList = applyMap.getOrDefault(PatchApply.RU, Collections.emptyList());
		
		if(ruList.isEmpty()) {
			return;
		}
		
		// Only the first RU is compared; 19.21 fails and 19.22 passes.
		String ruVersion = PatchUtilities.convertToDotVersion(ruList.get(0));

		// Oracle Linux 9 requires an RU of 19.22 or higher
		if(Utilities.cmpVersions(ruVersion, "19.22") < 0) {
			throw new ConfigurationError(lang.txt("VCP_MINIMUM_VERSION", prefix, "19.22"));
		}
	}
	
	void validateRoleExecutionConfiguration(PatchSettingsGear gear, PatchConfigBuilder builder, String prefix) {
		DatabaseRole dbRole = builder.getDbRole();
		DeployMode deployMode = gear.getDeployMode();
		
		// A physical standby may only be processed in deploy or analyze modes; any other mode is
		// rejected.
		boolean isAnalyzeOrDeploy = deployMode == DeployMode.DEPLOY || deployMode.isAnalyze();
		
		if(dbRole == DatabaseRole.PHYSICAL_STANDBY && !isAnalyzeOrDeploy) {
			throw new ConfigurationError(lang.txt("DG_PATCH_INVALID_ROLE_OPTION", deployMode.userDeployMode(), dbRole, prefix));
		}
	}
	
	void validateParallelStatsDegree(String prefix) {
		String parallelStatsDegree = PatchConfigParameters.parallelStatsDegree.getValue(prefix);
		String dictStatsValue = PatchConfigParameters.dictionaryStatsBefore.getValue(prefix);

	    // This "N/A" comparison is case-sensitive, unlike the one in winCredentialSetForDelete.
	    if (parallelStatsDegree.equals("N/A")) {
	        return; // Default is valid
	    }
	    
		int degree;
        try {
            degree = Integer.parseInt(parallelStatsDegree);
        } catch (NumberFormatException e) {
            throw new ConfigurationError(lang.txt("INVALID_STATS_DEGREE", parallelStatsDegree));
        }

        // Zero is accepted; "4" passes, while "-1" and "four" fail with the same message.
        if (degree < 0) {
            throw new ConfigurationError(lang.txt("INVALID_STATS_DEGREE", parallelStatsDegree));
        }

        // If user wants to specify parallel stats, they must also set dict stats before patching
        if (!"YES".equalsIgnoreCase(dictStatsValue)) {
            throw new ConfigurationError(lang.txt("PARALLEL_STATS_INVALID_WITH_NO_STATS"));
        }
	}
	
	void validateRacRollingPatching(PatchConfigBuilder builder, String prefix) {
		// The value is trimmed and upper-cased before the enum lookup; a value that matches no
		// RacRollingOptions constant makes valueOf throw IllegalArgumentException.
		RacRollingOptions rolling = RacRollingOptions.valueOf(
				CommonConfigParameters.racRolling.getValue(prefix).trim().toUpperCase());

		// Platform and work option only matter when RAC rolling patching is requested
		if( rolling.isPerformingRacRollingPatching() ) {
			if(Utilities.isWindows()) {
				throw new ConfigurationError(lang.txt("UCM_RAC_INVALID_PLATFORM"));
			}
			
			if(!builder.getWorkOption().supportsRacRollingPatching()) {
				throw new ConfigurationError(lang.txt("UCM_RAC_INVALID_WORK_OPTION", builder.getWorkOption(),
						Utility.AUTOPATCH.getOfficialName()));
			}
		}
		
		// This check applies whether or not rolling patching was requested.
		String drainTimeOut = PatchConfigParameters.drainTimeOut.getValue(prefix);
		// The "wait" drain timeout is not accepted here
		if ("wait".equalsIgnoreCase(drainTimeOut)) {
			throw new ConfigurationError(lang.txt("UCM_RAC_INVALID_DRAIN_VALUE_AUTOPATCH"));
		}
	}

}
