/*
 * Resolves the user config file and the global log directories for the run, stores the resulting
 * paths on the gear and then passes it to the next link. The user config must be readable in both
 * modes. In zip mode it sets the zip destination, SID list, exclusion list and logs base without
 * creating the auto log tree. Otherwise it creates cfgtoollogs/<utility dir>/auto under the global
 * logs base, with config_files, lock and sql subfolders, and sets the state file, lock file, SQL
 * dir and an optional validated keystore; ContextFinder reads the state file and config files base
 * from the gear. Failures raise ConfigurationError.
 */
package oracle.commonx.config.links;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commons.config.CliOption;
import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.CommonGear;
import oracle.commons.config.parser.FileParser;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.schema.Parameters;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.config.links.ziplinks.ZipExclusionList;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.commonx.utils.security.SetProtection;

import org.apache.commons.cli.CommandLine;

/**
 * Check and get some constants from the user.
 *
 * - check user config file is readable
 * - process zip utilities parameters
 */
public final class GlobalConstants<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {

    private final Language lang = Language.getInstance();
    private final String utilityName = BootSettings.utilityName.get();
    /**
     * Resolved once when the link is built; construction throws IllegalStateException if
     * BootSettings has no utility.
     */
    private final String utilityDirName = BootSettings.getOptions().getUtility()
            .map(Utility::getDirName)
            .orElseThrow(IllegalStateException::new);

    @Override
    public void process(GEAR gear) {
        if (gear.isDebug()) {
            StdUtil.errPrintln(getClass().getName());
        }
        CommandLine optionsList = gear.getOptionsList();
        String internalConfigFile;
        // Without the settings option the internal config is named default.
        if (optionsList.hasOption(CliOption.SETTINGS.val())) {
            internalConfigFile = optionsList.getOptionValue(CliOption.SETTINGS.val());
        } else {
            internalConfigFile = "default";
        }
        String configVal = gear.getUserConfigFile();
        // The user path is made absolute against the working directory, so the value stored on the
        // gear is an absolute path.
        Path usrConfigFile = Paths.get(configVal).toAbsolutePath();
        if (!Files.isReadable(usrConfigFile)) {
            throw new ConfigurationError(lang.txt("OP_READ_FILE_ERROR", usrConfigFile));
        }
        String userConfigFile = usrConfigFile.toString();

        if (gear.isZip()) {
            String zipDest;
            if (optionsList.hasOption(CliOption.ZIP_DESTINATION.val())) {
                zipDest = optionsList.getOptionValue(CliOption.ZIP_DESTINATION.val());
            } else {
                // With no destination option the current working directory is used.
                zipDest = Paths.get("").toAbsolutePath().toString();
            }
            File zipRaw = new File(zipDest);
            File absZip = zipRaw.getAbsoluteFile();
            // Lowercasing with Locale.ENGLISH keeps the .zip check independent of the default
            // locale. For example, dest/Logs.ZIP is taken as a zip file and left alone, while
            // dest/logs is created as a directory.
            if (!absZip.getAbsolutePath().toLowerCase(Locale.ENGLISH).endsWith(".zip")) {
                // If this path is not ending with .zip, treat it as a directory. Create it.
                if (!zipRaw.exists() && !zipRaw.mkdirs()) {
                    // Thrown only when the directory is missing and mkdirs fails; an existing path
                    // is used as is.
                    throw new ConfigurationError(lang.txt("OP_ZIP_ERROR", utilityName, absZip));
                }
            }
            List<String> listSID;
            if (optionsList.hasOption(CliOption.SID.val())) {
                // SIDs are comma separated, so a,b gives [a, b]; without the option the list is
                // empty.
                listSID = Arrays.asList(optionsList.getOptionValue(CliOption.SID.val()).split(","));
            } else {
                listSID = Collections.emptyList();
            }
            // May be null if the file cannot be parsed; the error has already been printed to
            // stderr.
            FileParser configFileParser = getConfigFileParser(userConfigFile);

            // Set default location before getting the value using global parameters
            CommonConfigUtils.setDefaultLocation(configFileParser, gear);

            File globalLogsLocationBase = CommonConfigUtils.getLogsLocation(configFileParser, gear, true).toFile();
            // Zip mode only records this log base path and creates no directories under it here.
            String configFilesBasePart = String.join(Constants.FILE_SEP, "cfgtoollogs", utilityDirName, "auto");

            ZipExclusionList zipExclusionListFile = ZipExclusionList.getInstance(globalLogsLocationBase
                    .getAbsolutePath());
            ArrayList<String> zip_exclusion_list = zipExclusionListFile.getZipExclusionList();
            if (optionsList.hasOption(CliOption.ZIP_EXCLUSION_LIST.val())) {
                String zipExclusionList = optionsList.getOptionValue(CliOption.ZIP_EXCLUSION_LIST.val());
                // Command-line entries are separated by a double comma and appended to the list
                // from ZipExclusionList, so a,,b adds a and b.
                zip_exclusion_list.addAll(Arrays.asList(zipExclusionList.split(",,")));
            }
            gear.setZipExclusionList(zip_exclusion_list);
            String orabaseDefaultDir = CommonConfigUtils.createOrabaseDefaultDir(gear, gear.getLogger());
            String configPointersFileName = "autoupgrade_config_pointers.log";
            String configPointersFile = orabaseDefaultDir + Constants.FILE_SEP + configPointersFileName;
            gear.setConfigPointerFile(configPointersFile);
            gear.setSidList(listSID);
            gear.setZipDestination(absZip);
            gear.setLogsBase(globalLogsLocationBase + Constants.FILE_SEP + configFilesBasePart);
            gear.setUserConfigFile(userConfigFile);
            gear.setGlobalLogsBase(globalLogsLocationBase.getAbsolutePath());
            nextLink(gear);
        } else {
            FileParser configFileParser = getConfigFileParser(userConfigFile);

            // Set default location before getting the value using global parameters
            CommonConfigUtils.setDefaultLocation(configFileParser, gear);
            String orabaseDefaultDir = CommonConfigUtils.createOrabaseDefaultDir(gear, gear.getLogger());
            File globalLogsLocationBase = CommonConfigUtils.getLogsLocation(configFileParser, gear, true).toFile();
            String glbLogsBase = globalLogsLocationBase.getAbsolutePath();


            // The logs location must be absolute; a relative one is rejected before any directory
            // is created.
            if (!globalLogsLocationBase.isAbsolute()) {
                throw new ConfigurationError(lang.txt("GC_ERR_CREATE_6", glbLogsBase));
            }
            // mkdirs returns false for an existing directory, so existence is checked first; a
            // plain file at this path fails both tests.
            if ((globalLogsLocationBase.exists() && globalLogsLocationBase.isDirectory()) || globalLogsLocationBase.mkdirs()) {
                // The examiner is given the global logs dir only once it is known to exist.
                BootSettings.getOptions().getExaminer().setGlobalLogsDir(glbLogsBase);

                String configFilesBasePart = String.join(Constants.FILE_SEP, "cfgtoollogs", utilityDirName, "auto");
                String logsBase = String.join(Constants.FILE_SEP, glbLogsBase, configFilesBasePart);
                // Example layout with global logs /g: /g/cfgtoollogs/<dir>/auto/config_files, plus
                // lock and sql beside it.
                String configFilesBase = String.join(Constants.FILE_SEP, logsBase, "config_files");
                String lockFileBase = String.join(Constants.FILE_SEP, logsBase, "lock");
                String sqlFileBase = String.join(Constants.FILE_SEP, logsBase, "sql");

                File fLogsBase = new File(logsBase);
                if ((fLogsBase.exists() && fLogsBase.isDirectory()) || fLogsBase.mkdirs()) {
                    // create subfolders for different file types
                    createConfigDir(configFilesBase);
                    createConfigDir(lockFileBase);
                    createConfigDir(sqlFileBase);
                    String configPointersFileName = "autoupgrade_config_pointers.log";
                    String configPointersFile = orabaseDefaultDir + Constants.FILE_SEP + configPointersFileName;
                    // The jobs-table state file lives in config_files; ContextFinder later looks
                    // for it there through gear.getStateFile().
                    String stateFile = configFilesBase + Constants.FILE_SEP + Parameters.JOBS_TABLE.val();
                    String lockFile = lockFileBase + Constants.FILE_SEP + "lock";
                    // store in CommonGear
                    gear.setLogsBase(logsBase);
                    gear.setGlobalLogsBase(glbLogsBase);
                    gear.setConfigFilesBase(configFilesBase);
                    gear.setUserConfigFile(userConfigFile);
                    gear.setConfigFileParser(configFileParser);
                    gear.setInternalConfigFile(internalConfigFile);
                    gear.setStateFile(stateFile);
                    gear.setLockFile(lockFile);
                    gear.setSqlFileDir(sqlFileBase);
                    // Validated last, after all directories exist; null when there is no parser or
                    // no keystore setting.
                    gear.setKeyStore(getAndValidateKeyStore(configFileParser, glbLogsBase));
                    gear.setConfigPointerFile(configPointersFile);
                    nextLink(gear);
                } else {
                    ConfigParameter globalLogDirConfigParam = CommonConfigParameters.globalLogDir;
                    throw new ConfigurationError(lang.txt("GC_ERR_CREATE_1", configFilesBasePart, glbLogsBase,
                            globalLogDirConfigParam.getName()));
                }
            } else {
                throw new ConfigurationError(lang.txt("GC_ERR_CREATE_5", glbLogsBase));
            }
        }
    }

    /**
     * Returns null instead of throwing when the file cannot be read or parsed, after printing the
     * error to stderr; callers pass that null on.
     */
    private FileParser getConfigFileParser(String userConfigFile) {
        FileParser configFileParser;
        try {
            configFileParser = FileParser.newInstanceWithNormalizedKeys(userConfigFile);
        } catch (IOException e) {
            StdUtil.errPrintln(lang.txt("GC_ERR_CREATE_3", e.getMessage()));
            configFileParser = null;
        }
        return configFileParser;
    }

    /**
     * Accepts an existing directory or one it can create; anything else, such as a regular file at
     * the path, raises GC_ERR_CREATE_2.
     */
    private void createConfigDir(String path) {
        File fLockFileBase = new File(path);
        if ((fLockFileBase.exists() && fLockFileBase.isDirectory()) || fLockFileBase.mkdirs()) {
            return;
        }
        throw new ConfigurationError(lang.txt("GC_ERR_CREATE_2", fLockFileBase.getAbsolutePath()));
    }

    /**
     * Returns null when there is no parser or the keystore parameter is absent (N/A). Otherwise it
     * creates the directory if missing, with owner protection applied, and requires it to be
     * readable, writable and outside the global logs base.
     */
    Path getAndValidateKeyStore(FileParser configFileParser, String globalBase) {
        if (configFileParser == null) {
            return null;
        }
        String keyStoreConfig = configFileParser.getOrDefault(CommonConfigParameters.keystore.getGlobalKey(), "N/A");

        if (keyStoreConfig.equals("N/A")) {
            // Keystore is disabled
            return null;
        }

        Path keyStorePath = Paths.get(keyStoreConfig);
        if (!Files.exists(keyStorePath)) {
            try {
                // Protection is set only on a directory created here; an existing one keeps its
                // current permissions.
                Files.createDirectories(keyStorePath);
                // Setup POSIX
                SetProtection.protectOwnerPathNow(keyStorePath, Utilities.getNoLoggingLogger());
            } catch (IOException e) {
                throw new ConfigurationError(lang.txt("GC_KEYSTORE_DIR_CREATE_FAILED", utilityName, keyStorePath), e);
            }
        }
        if (!Files.isReadable(keyStorePath)) {
            throw new ConfigurationError(lang.txt("GC_KEYSTORE_DIR_NOT_READABLE", utilityName, keyStorePath));
        }
        if (!Files.isWritable(keyStorePath)) {
            throw new ConfigurationError(lang.txt("GC_KEYSTORE_DIR_NOT_WRITABLE", utilityName, keyStorePath));
        }
        try {
            // A keystore equal to or inside the global logs base is rejected; if the check itself
            // fails with IOException, the run stops too.
            if (Utilities.isSubDirOrSame(keyStorePath, Paths.get(globalBase))) {
                throw new ConfigurationError(lang.txt("GC_KEYSTORE_SUBDIR", utilityName, keyStorePath, globalBase));
            }
        } catch (IOException e) {
            // Some error happened while checking subdirectory/same path
            throw new ConfigurationError(
                    lang.txt("GC_KEYSTORE_SUBDIR_FAILED", utilityName, keyStorePath, globalBase));
        }
        return keyStorePath;
    }

}
