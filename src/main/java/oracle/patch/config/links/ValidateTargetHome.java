/*
 * Checks, on the gear's first execution outside download mode, that every user configuration names
 * a target Oracle Home and, unless that home is to be created, that it already holds the requested
 * patches and matching binary options. Patch presence is judged by running OPatch lspatches in the
 * target home and keeping the lines that start with a patch number and a semicolon. The matches
 * reported by each PatchLocator are summed and compared with a count derived from the
 * configuration's apply set. Any failure raises ConfigurationError; otherwise control passes to
 * the next link.
 */
package oracle.patch.config.links;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.patch.apply.PatchLocator;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettingsGear;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.pojo.PatchApply;
import oracle.patch.pojo.binaryoption.BinaryOptionDifferences;
import oracle.patch.utils.errors.PATCH113;

/**
 * Validates the target Oracle Home of every configuration. Skipped when downloading.
 */
public class ValidateTargetHome extends CLILink<PatchSettingsGear> {

	/**
	 * Starts as a non-logging logger so the helpers can run before process assigns the gear's
	 * logger.
	 */
	private UpgLogger logger = Utilities.getNoLoggingLogger();
	
	private final Language lang = Language.getInstance();
	
	@Override
	public void process(PatchSettingsGear gear) {
		logger = gear.getLogger();
		
		// This should only be run the first time.
		if(!gear.isFirstExecution()) {
			logger.info(lang.entxt("SKIPPING_LINK", this.getClass().getName()));
			this.nextLink(gear);
			return;
		}
		
		// A download needs no target home, so validation is skipped.
		if(gear.getDeployMode().isDownload()) {
			this.nextLink(gear);
			return;
		}
		
		gear.getUserConfigs().forEach((config) -> {
			validateTargetHome(config, gear);
		});
		
		this.nextLink(gear);
		
	}

	private void validateTargetHome(PatchConfig config, PatchSettingsGear gear) {
		DeployMode deployMode = gear.getDeployMode();
		
		String targetOH = config.getTargetHome();
		
		// "N/A" means no target home was configured.
		if(targetOH.equals("N/A")) {
			throw new ConfigurationError(lang.txt("THL_NO_TARGET_HOME", deployMode));
		}
		
		// The target home will be created, so the existing-home checks are skipped.
		if(config.isIncludeCreateTargetHome()) {
			return;
		}
		
		// Reached only when this configuration will not create the home, so create-home mode
		// cannot proceed and rejects it.
		if(deployMode == DeployMode.CREATE_HOME) {
			throw new ConfigurationError(lang.txt("THL_MUST_NOT_EXIST", config.getTargetHome()));
		}
		
		// Ensure the existing target home has the expected patches and binary options.
		confirmIdenticalPatches(config);
		confirmIdenticalBinaryOptions(config);
		
		logger.info(lang.entxt("THL_NO_CREATE", config.getDbName()));
	}
	
	private void confirmIdenticalPatches(PatchConfig config) {
		// Matches lines such as "12345;..." whose text begins with digits followed by a semicolon.
		Pattern patchPattern = Pattern.compile("^\\d+;");
		// Keep only the lspatches lines that start with a patch number
		 List<String> lsPatches = getPatchOutputFromOH(config)
				 .stream()
				 .filter(line -> patchPattern.matcher(line).find())
				 .collect(Collectors.toList());
		
		 lsPatches.forEach(line -> {
			 logger.info(lang.entxt("LOG_ONE_VALUE", line));
		});
		 
		 // Each requested patch must be found in the target home
		 int patchesFound = 0;
		 for(PatchLocator patchLocator : PatchUtilities.getPatchLocators(config, logger)) {
				logger.info(lang.entxt("LOG_ONE_VALUE", Utilities.getClassName(patchLocator))); 

			 // Each locator returns how many of its patches it found in the filtered listing.
			 int count = patchLocator.validatePatchInOH(config, lsPatches);
			 logger.info(lang.entxt("LOG_ONE_VALUE", count)); 
			 
			 patchesFound += count; 
			}

		 // The totals must match exactly. For apply modes RU, OJVM and PATCH_NUMBER with two bug
		 // numbers, the expected count is 1 + 1 + 2 = 4.
		 if(getExpectedCount(config) != patchesFound) {
			throw new ConfigurationError(lang.txt("THL_PATCH_MISMATCH", config.getTargetHome())); 
		 }
	}
	
	private int getExpectedCount(PatchConfig config) {
		int count = 0;
		
		for(PatchApply apply : config.getPatchApplySet()) {
			// PATCH_NUMBER adds one per bug number, AU adds nothing, and every other mode adds
			// one.
			switch(apply) {
				case PATCH_NUMBER:
					count += config.getPatchApplyBugNumbers().size();
					continue;
				case AU: // doesn't have a patch
					continue;
				default:
					count++;
					continue;
			}
		}
		
		logger.info(lang.entxt("LOG_ONE_VALUE", count)); 
		
		return count;
	}
	
	List<String> getPatchOutputFromOH(PatchConfig config) {

		// The command runs in the target home's environment.
		ExecutionEnv env = ExecutionEnv.getTargetEnv(config);
		// have to run the command to get the list of patches.
		ExecuteProcess process = new ExecuteProcess(env, logger);
		
		Path oPatch =  Paths.get(config.getTargetHome(), "OPatch", "opatch");
	    
		ExecuteProcess.ProcessResult lsPatches = process
				.doCmds(
						Arrays.asList(oPatch.toString(), "lspatches", 
							"-oh", env.getOracleHome()),
						Collections.emptyList(),
						null);
	    
	    // A failed lspatches run stops validation, since the patch comparison cannot be made
	    // without its output.
	    if(!lsPatches.wasSuccessful()) {
	    	throw new ConfigurationError(lang.entxt("THL_LSPATCHES_FAIL", 
	    			config.getTargetHome(),
	    			oPatch));
	    }
	    
	   // Raw output is split on Constants.NEW_LINE; the caller filters out lines that do not start
	   // with a patch number.
	   return Arrays.asList(lsPatches.getRawOutput().split(Constants.NEW_LINE));
	}

	
	void confirmIdenticalBinaryOptions(PatchConfig config) {
		BinaryOptionDifferences binaryDiff; 
		try {
			binaryDiff = new BinaryOptionDifferences(config, logger);
		} catch (PATCH113 e) {
			// A failure while reading binary options is reported as a configuration error naming
			// the target home.
			throw new ConfigurationError(lang.txt("THL_BINARY_OPTION_FAIL", config.getTargetHome(), e));
		}
		  
		if(binaryDiff.isNotInSync()) {
			throw new ConfigurationError(lang.entxt("THL_BINARY_OPTION_MISMATCH", config.getTargetHome())); 			
		}
	}
}
