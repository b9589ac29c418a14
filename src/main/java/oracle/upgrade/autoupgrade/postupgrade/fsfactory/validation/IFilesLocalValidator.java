package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.IFileNode;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Class to validate iFiles for a standalone environment
 * <p>
 * This class can validate the presence of iFiles referenced on the structure
 * and validates them on the source and target locations.
 */
public class IFilesLocalValidator implements FsVerifiable {
	
	private final Language lang = Language.getInstance();	
	private final UpgLogger logger;
	private final Path targetDir;
	private final Path sourceFile;
	private final Path targetFile;
	private final NetworkFile networkFile;
	private final UpgradeConfig uc;
	private final Map<String, Exception> exceptionMap = new HashMap<>();
	private final Stack<IFileNode> iFilesToProcess = new Stack<>();	
	private final List<IFileNode> iFilesWithAbsolutePaths = new ArrayList<>();
	private final List<IFileNode> iFilesIdentified = new ArrayList<>();
	private Integer iFileKey = 0;
	private final List<IFileNode> iFilesTree;
	private Iterator<?> iterator;
	
	/**
	 * Main constructor for the class
	 * 
	 * @param uc a {@link UpgradeConfig}
	 * @param logger a {@link UpgLogger}
	 * @param sourceDir a {@link Path} representing the directory where the base file is located
	 * @param targetDir a {@link Path} representing the directory where the target file will be located
	 * @param networkFile a {@link NetworkFile}, including the file to be moved
	 * @param iFilesTree a {@link List} of {@link IFileNode} representing the files to be validated
	 */
	public IFilesLocalValidator(final UpgradeConfig uc, final UpgLogger logger, final Path sourceDir, final Path targetDir,
								 final NetworkFile networkFile, final List<IFileNode> iFilesTree) {
		this.uc = uc;
		this.logger = logger;
		this.targetDir = targetDir;
		this.sourceFile = sourceDir.resolve(networkFile.val());
		this.targetFile = targetDir.resolve(networkFile.val());
		this.iFilesTree = iFilesTree;
		this.networkFile = networkFile;
	}

	/**
	 * Main method to control the flux of the verification steps
	 * 
	 * @return true if all steps successfully OK
	 */
	@Override
	public boolean continueExecution() {
		
		this.logger.info(this.lang.entxt("START"));	
		
		if(this.uc.getNetworkFileOption() == NetworkFileOption.IGNORE_READ_ONLY) {
			this.logger.info(this.lang.entxt("NETWORK_M17"));
			return false;
		}
		
		if (!examineStructure()) {
			return false; 
		}
		
		this.logger.info(this.lang.entxt("END"));
		return true;
	}
	
	/**
	 * Method to validate specific file and all related files
	 * 
	 * @param node a {@link IFileNode} containing the file to be validated
	 * @return a {@link Boolean} indicating if the operation was successful
	 */
	private boolean validateFile(final IFileNode node) {
		
		final Path file = node.getSourcePath();
		
		/** Checking for file existence **/ 
		if(!Files.exists(file)) {
			this.logger.info(this.lang.entxt("FILE_DOES_NOT_EXIST", file));
			return false;					
		}				
		
		/** Checking for file readability **/
		if(!Files.isReadable(file)){
			this.logger.warnBoth("FILE_NOT_READABLE", file);
			return false;
		}
		
		/** Verify of depth in the structure is supported **/
		if(!validateDepth(node)) {
			logger.warnBoth("IFILE_UNSUPPORTED_DEPTH", file);
			return false;
		}
		
		/** Verify if the file can be accessed on the new structure **/
		return validateTarget(node);
		
	}

	/**
	 * Method to validate the source and target locations for a specified file
	 * 
	 * @param node a {@link IFileNode} containing the file to be validated
	 * @return a {@link Boolean} indicating if the operation was successful
	 */
	public boolean validateTarget(final IFileNode node) {
		
		/** Source directory **/
		Path targetFile;		
		final Path sourceDir = this.sourceFile.getParent();
		final Path source = node.getSourcePath();
		
		/** Absolute path should be copied like the source file is **/
		final boolean absolute;		

		/** Using the target file/directory if the file is inside the shared files directory **/
		if(source.startsWith(sourceDir)) {
			targetFile = this.targetDir.resolve(source.getFileName().toString());
			absolute = false;
		} else {
			targetFile = source;
			absolute = true;
		}
		
		/** Directory holding the target file **/
		final Path targetDir = targetFile.getParent();
		
		/** Creating the list of directories **/
		if(!Files.exists(targetDir)) {
			this.logger.info(this.lang.entxt(this.lang.entxt("MKDIR", targetDir)));
			try {
                Files.createDirectories(targetDir);
            } catch (final IOException ioe) {
                this.logger.warnBoth(ioe.getMessage(), ioe);
                this.exceptionMap.put(this.uc.getInstanceName(), ioe);
                return false;
            }
        }

		/** Checking for file existence **/
		if(!Files.exists(targetFile)) {
			try {
				Files.createFile(targetFile);
			} catch (final IOException ioe) {
                logger.warnBoth(ioe.getMessage(), ioe);
                this.exceptionMap.put(this.uc.getInstanceName(), ioe);
                return false;
			}

		/** Checking for file readability **/
		} else if(!Files.isReadable(targetFile)) {
			this.logger.warnBoth("FILE_NOT_READABLE", targetFile);
			return false;
		}
			
		final IFileNode nodeVerified = new IFileNode(node, targetFile, absolute);
		this.iFilesTree.add(nodeVerified);
		
		this.logger.info(this.lang.entxt("IFILE_VALIDATED", nodeVerified.toString()));
		
		return true;	
	}	
	
	/**
	 * Method to validate the support for depth levels on the nesting of the iFiles
	 * 
	 * @param node a {@link IFileNode} containing the file to be validated
	 * @return a {@link Boolean} indicating if the operation was successful
	 */
	private boolean validateDepth(final IFileNode node) {
		
		int level = 0;
		int parentCode = node.getParentCode();
		
		while(parentCode != -1) {
			final Optional<IFileNode> possibleParentNode = getParentNode(parentCode);
			if(!possibleParentNode.isPresent()) {
				this.logger.warn(this.lang.entxt("IFILE_ERROR_PROCESSING_NODES"));
				level = level + 10;
				break;
			}
			final IFileNode parentNode = possibleParentNode.get();
			parentCode = parentNode.getParentCode();
			level = level + 1;			
		}
		
		return level <= 3;	
	}
	
	/**
	 * Method to get the parent node (if available) for a specified node
	 * 
	 * @param nodeCode an {@link Integer} containing the code of the node to be searched
	 * @return an optional specifying if the parent node was found
	 */
	private Optional<IFileNode> getParentNode(final Integer nodeCode) {
		return this.iFilesTree.stream().filter(node -> node.getCode().equals(nodeCode)).findFirst(); 
	}
	
	/**
	 * Method to search for iFiles inside the specified file node
	 * 
	 * @param node a {@link IFileNode} containing the file to be validated
	 * @throws IOException if there is a content problem processing the file
	 */
	private void searchIFiles(final IFileNode node) throws IOException {

		/** Reading referenced file to search for new iFiles to be processed **/
		final List<String> iFilesDetected;
		try (final Stream<String> source = Files.lines(node.getSourcePath())) {
			iFilesDetected = source.filter((Constants.IFILES_PATTERN).asPredicate()).
					map(path -> path.substring(path.indexOf("=")+1)).collect(Collectors.toList());
		}
		
		for(final String iFile : iFilesDetected) {
			
			/** Stripping trailing comment **/
			final String finalIFile;
			if(iFile.contains("#")) {
				finalIFile = iFile.substring(0, iFile.indexOf("#"));
			} else {
				finalIFile = iFile;
			}
			final Path sourceFile = Paths.get(finalIFile.trim()); 
			
			/** Create new node **/
			final Integer iFileKey = this.iFileKey;
			this.iFileKey++;
			final Integer newParent = node.getCode();

			/** Defining default cloning file **/
			final Path tempSourcePath = getTemp(sourceFile, this.iFileKey, true);
			final Path tempTargetPath = getTemp(sourceFile, this.iFileKey, false);
			final IFileNode iFileNode = new IFileNode(sourceFile, tempSourcePath, tempTargetPath, this.iFileKey, newParent);
			this.iFilesIdentified.add(iFileNode);
		}	
	}
	
	/**
	 * Method to resolve all relative paths on the node
	 */
	private void resolveRelativePaths() {
		
		/** Source directory **/
		final Path sourceDir = this.sourceFile.getParent();
		
		this.iterator = this.iFilesIdentified.listIterator();
		while (this.iterator.hasNext()) {
			final IFileNode node = (IFileNode) this.iterator.next();
			/** Resolving path if the raw path is not absolute **/
			Path sourceIFile = node.getSourcePath();
			if(!sourceIFile.isAbsolute()) { 
				sourceIFile = sourceDir.resolve(node.getSourcePath());
			}

			/** Keeping list of iFiles with absolute paths **/
			final IFileNode nodeWithAbsolutePath = new IFileNode(sourceIFile, node.getTmpPathSource(), node.getTmpPathTarget(),
																 node.getCode(), node.getParentCode());
			this.iFilesWithAbsolutePaths.add(nodeWithAbsolutePath);
			this.iterator.remove();
		}
	}
	
	/**
	 * Method to validate the paths on the nodes iterated
	 * @throws IOException when there is a problem while processing paths
	 */
	private void validatePaths() throws IOException {
		
		this.iterator = this.iFilesWithAbsolutePaths.listIterator();
		while (this.iterator.hasNext()) {
			final IFileNode node = (IFileNode) this.iterator.next();
			if (validateFile(node)) {
				this.iFilesToProcess.push(node);
				this.iterator.remove();
			} else {
				throw new IOException(this.lang.entxt("IFILE_PROBLEMS", node.getSourcePath().toString()));
			}
		}
		
	}
		
	/**
	 * Method to process the popped iFile
	 * @throws IOException if there is a content problem processing the file
	 */
	private void processIFile() throws IOException {
		
		final IFileNode node = this.iFilesToProcess.pop();
		searchIFiles(node);
		
	}
		
	/**
	 * Method to get path to temporary location for cloned file
	 * <p>
	 * Format of path will be:
	 * TEMP_DIR/sourceFileName(.src_|.tgt_)instanceName_iFileKey_networkFile
	 * 
	 * @param sourceFile a {@link Path} of the main base file
	 * @param iFileKey An {@link Integer} identifying this file in the structure
	 * @param isSource a boolean to indicate if this is part of the source or target
	 * @return a {@link Path} of the temporary file (will not be created)
	 */	
	private Path getTemp(final Path sourceFile, final Integer iFileKey, final boolean isSource) {		
		final String TEMP = this.uc.path(UpgradeDirectory.TEMP_DIR.name());
		final String destination =  isSource ? ".src_" : ".tgt_";
		
		return Paths.get(TEMP, sourceFile.getFileName().toString() + destination + this.uc.getInstanceName() 
						 + "_" + iFileKey.toString() + "_" + this.networkFile.val());
	}
	
	/**
	 * Method to examine the file structure to validate iFiles reference
	 * 
	 * @return a {@link Boolean} indicating if the operation was successful
	 */
	private boolean examineStructure() {	
	
		try {

			/** Defining default cloning file **/
			final Path tempSourcePath = getTemp(this.sourceFile, this.iFileKey, true);
			final Path tempTargetPath = getTemp(this.sourceFile, this.iFileKey, false);
			final IFileNode root = new IFileNode(this.sourceFile, tempSourcePath, tempTargetPath, this.iFileKey, -1);
			if (!validateFile(root)) {
				return false;
			}
			searchIFiles(root);

			if (this.iFilesIdentified.isEmpty()) {
				this.logger.infoBoth("IFILE_NOT_DETECTED");
				return true;
			}

			/** Validating paths and processing files **/
			do {
				resolveRelativePaths();
				validatePaths();
				processIFile();
			} while (!this.iFilesToProcess.isEmpty() || !this.iFilesIdentified.isEmpty());

			return true;

		} catch (final IOException ioe) {
			this.logger.warnBoth(ioe.getMessage(), ioe);
			this.exceptionMap.put(this.uc.getInstanceName(), ioe);
			return false;
		}
		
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
