package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Class to validate for atomic copies on file systems
 * <p>
 * The file that will be processed must exist on the source file path, must not exist
 * on the target path previously, and the target directory must exist unless the flag
 * to create it on the fly is set.
 */
public class LocalAtomicMoveValidator implements FsVerifiable {
	
	@SuppressWarnings("FieldCanBeLocal")
	private final Language lang = Language.getInstance();
	private final UpgLogger logger;
	private final Path targetDir;
	private final Path sourceFile;
	private final Path targetFile;
	private final UpgradeConfig uc;
	private final boolean createTargetDir;
	private final Map<String, Exception> exceptionMap = new HashMap<>();

	/**
	 * Secondary constructor for the class
	 *
	 * @param uc a {@link UpgradeConfig}
	 * @param logger a {@link UpgLogger}
	 * @param sourceDir a {@link Path} representing the directory where the base file is located
	 * @param targetDir a {@link Path} representing the directory where the target file will be located
	 * @param networkFile a {@link NetworkFile}, including the file to be moved
	 */
	@SuppressWarnings("squid:S00107")
	public LocalAtomicMoveValidator(final UpgradeConfig uc, final UpgLogger logger, final Path sourceDir, final Path targetDir,
									 final NetworkFile networkFile) {
		this(uc, logger, sourceDir, targetDir, networkFile.val());
	}

	/**
	 * Secondary constructor for the class
	 *
	 * @param uc a {@link UpgradeConfig}
	 * @param logger a {@link UpgLogger}
	 * @param sourceDir a {@link Path} representing the directory where the base file is located
	 * @param targetDir a {@link Path} representing the directory where the target file will be located
	 * @param networkFile a {@link String}, including the file to be moved
	 */
	@SuppressWarnings("squid:S00107")
	public LocalAtomicMoveValidator(final UpgradeConfig uc, final UpgLogger logger, final Path sourceDir, final Path targetDir,
									 final String networkFile) {
        this(uc, logger, sourceDir, targetDir, networkFile, true);
	}
	
	/**
	 * Main constructor for the class
	 * 
	 * @param uc a {@link UpgradeConfig}
	 * @param logger a {@link UpgLogger}
	 * @param sourceDir a {@link Path} representing the directory where the base file is located
	 * @param targetDir a {@link Path} representing the directory where the target file will be located
	 * @param networkFile a {@link String}, including the file to be moved
	 * @param createTargetDir a flag to indicate if the target directory should be created on the fly
	 */
	@SuppressWarnings("squid:S00107")
	public LocalAtomicMoveValidator(final UpgradeConfig uc, final UpgLogger logger, final Path sourceDir, final Path targetDir,
								    final String networkFile, final boolean createTargetDir) {
		this.uc = uc;
		this.logger = logger;
		this.targetDir = targetDir;
		this.sourceFile = sourceDir.resolve(networkFile);
		this.targetFile = targetDir.resolve(networkFile);
		this.createTargetDir = createTargetDir;
	}

	/**
	 * Main method to control the flux of the verification steps
	 * 
	 * @return true if all steps successfully OK
	 */
	@Override
	public boolean continueExecution() {
		
		this.logger.info(this.lang.entxt("START"));		
		
		/** Verify source file exists **/
		this.logger.info(this.lang.entxt("LAM_M1", this.sourceFile));		
		if(!Files.exists(this.sourceFile)) {
			this.logger.info(this.lang.entxt("FILE_DOES_NOT_EXIST", this.sourceFile));
			return false;
		}
		
		/** Verify that file can be read **/
		this.logger.info(this.lang.entxt("LAM_M2", this.sourceFile));
		if(!Files.isReadable(this.sourceFile)){
			this.logger.warnBoth("FILE_NOT_READABLE", this.sourceFile);
			return false;
		}		
		
		/** Verify that file do not exists in target **/
		this.logger.info(this.lang.entxt("LAM_M1", this.targetFile));
		if(Files.exists(this.targetFile)) {
			this.logger.info(this.lang.entxt("LAM_M3", this.targetFile));
			return false;
		}
		this.logger.info(this.lang.entxt("LAM_M4", this.targetFile));
		
		/** Verify that target directory does exist **/
		this.logger.info(this.lang.entxt("LAM_M5", this.targetDir));
		if(!Files.exists(this.targetDir)) {
			if (!this.createTargetDir) {
				this.logger.warnBoth("LAM_M7", this.targetDir);
				return false;
			}
			this.logger.info(this.lang.entxt(this.lang.entxt("MKDIR", this.targetDir)));
			try {
				Files.createDirectories(this.targetDir);
				this.logger.info(this.lang.entxt(this.lang.entxt("LAM_M6", this.targetDir)));
			} catch (final IOException ioe) {
                this.logger.warnBoth(ioe.getMessage(), ioe);
                this.exceptionMap.put(this.uc.getInstanceName(), ioe);
				return false;
			}
		}
		
		this.logger.info(this.lang.entxt("END"));
		return true;		
		
	}
	
	/**
	 * Method to get the exceptions thrown while performing the validation operations
	 *
	 * @return an {@link Map} of {@link String}, {@link Exception} containing a description of the exception and the exception
	 */
	@Override
	public Map<String, Exception> exceptions() {
		return this.exceptionMap;
	}

	/**
	 * Method to get the full path for the source file of the validation operation
	 * 
	 * @return a {@link Path} indicating the full path of the source file of the validation operation
	 */
	@Override
	public Path getSourcePath() {
		return this.sourceFile;
	}

	/**
	 * Method to get the full path for the target file of the validation operation
	 * 
	 * @return a {@link Path} indicating the full path of the target file of the validation operation
	 */
	@Override
	public Path getTargetPath() {
		return this.targetFile;
	}

}
