package oracle.commonx.config.links;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import oracle.commons.boot.BootSettingConstants;
import oracle.commons.config.CliOption;
import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commons.config.parser.FileParser;
import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.WIN101;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.BootStopRequest;
import oracle.commonx.utils.errors.ConfigurationError;

import org.apache.commons.cli.CommandLine;

/**
 * This class manages and handles the configuration and execution of the Windows authentication mechanism
 * for database tools on Windows systems.
 *
 * <p>It automates the process of loading Windows credentials by checking for the existence
 * of necessary credential files, creating them if not present, and validating them.</p>
 *
 */

public class LoadWinCredential<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {

	private final Language lang = Language.getInstance();
	private final boolean isWindows;
	private String prefix;
	private String sid;

	LoadWinCredential(boolean isWindows) {
		this.isWindows = isWindows;
	}

    /**
     * Default constructor
     */
    public LoadWinCredential() {
        this(Constants.IS_WINDOWS);
    }

    /**
     * Processes the link to create and validate Windows authentication credentials.
     *
     * <p>This method performs the following steps:
     * <ul>
     *     <li>Validates the necessary configuration parameters (e.g., SID and credential storage path).</li>
     *     <li>Checks for the existence of a credential file and creates it if needed.</li>
     *     <li>Validates the created credential file by attempting to use it.</li>
     * </ul>
     * </p>
     *
     * @param gear The gear object.
     * @throws BootStopRequest     If the credential loading process is initialized and completed successfully.
     * @throws ConfigurationError         If there are any issues with configuration parameters (e.g., missing SID,
     *                             invalid credential path, or file creation errors).
     */
	@Override
	public void process(GEAR gear) {
		final UpgLogger logger = gear.getLogger();
		final CommandLine optionsList = gear.getOptionsList();
		final FileParser configFileParser = gear.getConfigFileParser();

		if (isWindows && gear.isLoadWinCredential()) {
			// Get the SID from the command-line options
			String cliSid = optionsList.getOptionValue(CliOption.LOAD_WIN_CREDENTIAL.val());
			List<String> dirtyPrefixes = gear.getDirtyPrefixes();

			validatePrefixAndSid(cliSid, dirtyPrefixes, configFileParser);

			// Get winCredentialPath parameter value (absolute path)
			Optional<String> winCred = CommonConfigUtils.getValue(configFileParser,
					CommonConfigParameters.winCredentialPath, prefix);

			if (!winCred.isPresent()) {
				throw new ConfigurationError(lang.txt("LWC_NO_DIR", prefix, BootSettingConstants.UTILITY_NAME));
			} else {
				if (winCred.get().equalsIgnoreCase("NO")) {
					throw new ConfigurationError(lang.txt("LWC_PARAM_SET_TO_NO"));
				}
				// Validate that the drop_windows_service par is not configure -> not
				// compatible
				Optional<String> dropWinSvc = gear.getDropServiceValueForPrefix(configFileParser, prefix);
				if (dropWinSvc.isPresent()) {
					throw new ConfigurationError(lang.txt("LWC_INVALID_PARAM", dropWinSvc.get()));
				}
			}
			Path winCredPath = Paths.get(winCred.get()).toAbsolutePath();
			try {
				Files.createDirectories(winCredPath);
			} catch (IOException e) {
				throw new ConfigurationError(lang.txt("LWP_FILE_ERROR", winCredPath), e);
			}

			// Validate whether winCredentialPath parameter is defined within the configfile
			// instead of defaulted to the global value
			boolean isWinCredDefinedLocally = CommonConfigUtils.isDefinedLocally(configFileParser,
					CommonConfigParameters.winCredentialPath, prefix);

			StdUtil.println();
			logger.info(lang.txt("LWC_STARTING"));
			try {
				// If winCredentialPath is a local prefix parameter then create credential file
				// based on sid. Else create a shared current_jobs credential file.
				String credFileName = (isWinCredDefinedLocally ? sid : "current_jobs") + ".xml";
				Path credFile = winCredPath.resolve(credFileName);

				// If needed ask user to create a credential file using Get-Credential powershell

				if (!Files.exists(credFile) || !Files.isRegularFile(credFile)) {
					createCredential(credFile, logger);
					// Validate the credential file
					validateCredential(credFile, logger);
				} else {
					logger.infoBoth("LWC_FILE_EXISTS");
					throw new ConfigurationError(lang.txt("LWC_FILE_EXISTS"));
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				logger.errorBoth(e, "LWC_ERROR", e.getMessage());
				throw new ConfigurationError(lang.txt("LWC_ERROR", e.getMessage()), e);
			} catch (CommonException | IOException e) {
				logger.errorBoth(e, "LWC_ERROR", e.getMessage());
				throw new ConfigurationError(lang.txt("LWC_ERROR", e.getMessage()), e);
			}
			logger.info(lang.txt("LWC_DONE", BootSettingConstants.UTILITY_NAME));
			throw new BootStopRequest();
		}
		logger.info(lang.entxt("SKIP", getClass().getName()));
		nextLink(gear);
	}

	/**
	 * Method to validate prefix and sid
	 *
	 * @param cliSid
	 * @param dirtyPrefixes
	 * @param configFileParser
	 */
	void validatePrefixAndSid(String cliSid, List<String> dirtyPrefixes, FileParser configFileParser) {
		if (cliSid != null) {
			// Find the prefix based on the provided SID (if a SID is present)
			prefix = dirtyPrefixes.stream()
					.filter(p -> CommonConfigUtils.getValue(configFileParser, CommonConfigParameters.sid, p).orElse("")
							.equals(cliSid))
					.findFirst().orElse(null);
			if (prefix == null) {
				throw new ConfigurationError(lang.entxt("LWC_INVALID_CONFIGURATION"));
			}
			sid = cliSid;
		} else {
			// Check if a global winCredentialPath is defined (under config file global
			// section)
			Optional<String> globalWinCredPath = CommonConfigUtils.getGlobalValue(configFileParser,
					CommonConfigParameters.winCredentialPath);
			// If a SID is not provided but there is a global winCredentialPath, allow
			// proceeding
			if (!globalWinCredPath.isPresent()) {
				// If there are multiple prefixes and no SID was provided, raise an error
				if (dirtyPrefixes.size() == 1) {
					// If only one prefix is present, get its value
					prefix = dirtyPrefixes.get(0);
					// Now, retrieve the SID from the prefix configuration
					sid = CommonConfigUtils.getValue(configFileParser, CommonConfigParameters.sid, prefix).orElse(null);
				} else {
					// If multiple prefixes exist and no SID or global path was provided, throw an
					// error
					throw new ConfigurationError(lang.entxt("LWC_SID_UNDEFINED", BootSettingConstants.UTILITY_NAME));
				}

			}
		}
	}

	/**
	 * Method to run Get credential PowerSehll commands
	 * @param credFile
	 * @param logger
	 * @throws IOException
	 * @throws InterruptedException
	 */
	void createCredential(Path credFile, final UpgLogger logger) throws IOException, InterruptedException {
			// Single quotes are doubled to stay inside the PowerShell quoted path
			String getCommand = "Get-Credential $env:COMPUTERNAME\\$env:USERNAME | Export-CliXml -Path '"
					+ credFile.toString().replace("'", "''") + "'";
			ProcessBuilder getBuilder = new ProcessBuilder("powershell.exe", "-Command", getCommand);
			Process getProcess = getBuilder.start();

			int getResult = getProcess.waitFor();
			if (getResult != 0) {
				logger.errorBoth("LWC_IRRECOVERABLE_ERROR", getResult);
				throw new ConfigurationError(lang.txt("LWC_IRRECOVERABLE_ERROR", getResult));
			}
	}

	/**
	 * Method to validate the created credential file using windows ping command
	 * @param credFile
	 * @param logger
	 * @throws WIN101
	 * @throws InterruptedException
	 * @throws IOException
	 */
void validateCredential(Path credFile, final UpgLogger logger) throws WIN101, InterruptedException, IOException {
			String startCommand = "Start-Process -Credential (Import-CliXml -Path '"
					+ credFile.toString().replace("'", "''")
					+ "') -FilePath ping -WindowStyle Hidden";
			ProcessBuilder startBuilder = new ProcessBuilder("powershell.exe", "-Command", startCommand);
			startBuilder.redirectErrorStream(true);
			Process startProcess = startBuilder.start();
			String procStream = readStreams(startProcess, logger);
			int startResult = startProcess.exitValue();
			if (startResult != 0) {
				Files.deleteIfExists(credFile);
				throw new WIN101(procStream);
			}
	}

  /**
   * Reads the standard output and error streams of a process.
   *
   * @param process the process whose streams are to be read
   * @param logger the logger
   * @return a string containing the merged contents of the output and error
   *         streams
   * @throws InterruptedException if the thread is interrupted while waiting for
   *           the process to finish
   */
  private String readStreams(Process process, UpgLogger logger) throws InterruptedException {
    final StringBuilder sb = new StringBuilder();
    InputStream stdout = process.getInputStream();
    InputStream stderr = process.getErrorStream();

    // create sequence input stream from stdout + stderr streams
    final SequenceInputStream sequenceInputStream = new SequenceInputStream(stdout, stderr);

    // async thread to read from stream
    Thread reader = new Thread(() -> {
      try {
        int i;
        while ((i = sequenceInputStream.read()) != -1) {
          sb.append((char) i);
        }
      } catch (IOException e) {
        Thread.currentThread().interrupt();
        logger.error(lang.entxt("UNEXPECTED_ERR"), e);
      }
    });
    reader.start();

    // this main thread waits until process completes
    process.waitFor();
    // and until all of its output has been read
    reader.join();

    return sb.toString();
  }

}
