package oracle.commons.config;

import java.io.File;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.commons.config.parser.FileParser;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.CommonParameter;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.ConfigBuilder;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.pojos.ConfigParameter;

import org.apache.commons.cli.CommandLine;

/**
 * State that the start links of a utility hand on to each other (see the {@code getLinks()} of
 * each main): what the command line asked for, the folders and files of the run, the parsed
 * configuration file, the builders and configurations of its entries, and the system parameters.
 * Each utility extends it with what only its own links use.
 *
 * @param <CONFIG>           configuration of one entry of the configuration file
 * @param <SYSTEM_PARAMETER> system parameters of the utility
 * @param <BUILDER>          builder of a configuration
 * @param <JOB>              job of the utility
 */
public class CommonGear<CONFIG extends CommonConfig, SYSTEM_PARAMETER extends CommonParameter,
        BUILDER extends ConfigBuilder<CONFIG>, JOB extends CommonJob<?, ?, JOB>> {

    /** Index of the source ORACLE_BASE in the values of {@link #getOracleBaseMap()}. */
    public static final int SOURCE_BASE = 0;
    /** Index of the target ORACLE_BASE in the values of {@link #getOracleBaseMap()}. */
    public static final int TARGET_BASE = 1;

    private static final String NOT_AVAILABLE = "N/A";

    private final Language lang = Language.getInstance();

    private final Class<? extends CommonConfigParameters> configParametersClass;
    private final List<SYSTEM_PARAMETER> systemParameters;
    private final Map<SYSTEM_PARAMETER, String> rawSettings = new LinkedHashMap<>();
    private final Map<String, BUILDER> builderMap = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Object> validatorMap = new ConcurrentHashMap<>();

    private CommandLine optionsList;
    private DeployMode deployMode;
    private UpgLogger logger = Utilities.getNoLoggingLogger();

    private boolean debug = false;
    private boolean console = true;
    private boolean zip = false;
    private boolean loadPassword = false;
    private boolean loadWinCredential = false;
    private boolean disableRecovery = false;
    private boolean removeJobs = false;
    private boolean regenHash = false;
    private boolean follower = false;
    private boolean systemRestore = false;
    private boolean firstExecution = true;
    private boolean globalLogDirSet = false;
    private boolean preupgradeExcludeCDBROOT = false;
    private List<Integer> systemRestores = Collections.emptyList();
    private String preupgrade;

    private String userConfigFile;
    private String userConfigChecksum;
    private String internalConfigFile;
    private String logsBase;
    private String globalLogsBase;
    private String configFilesBase;
    private String stateFile;
    private String lockFile;
    private FileLock fileLock;
    private String sqlFileDir;
    private String configPointerFile;
    private String defaultLogLocation;
    private Path keyStore;
    private FileParser configFileParser;
    private Map<String, String> buildInfo;
    private Map<String, String[]> oracleBaseMap = new LinkedHashMap<>();
    private Map<String, CONFIG> userConfigs = new LinkedHashMap<>();
    private List<String> dirtyPrefixes;

    private List<String> zipExclusionList = new ArrayList<>();
    private File zipDestination;
    private List<String> sidList = Collections.emptyList();

    /**
     * @param configParametersClass class whose static fields are the parameters of the configuration file
     * @param systemParameters      the system parameters of the utility
     */
    protected CommonGear(Class<? extends CommonConfigParameters> configParametersClass,
                         SYSTEM_PARAMETER[] systemParameters) {
        this.configParametersClass = Objects.requireNonNull(configParametersClass);
        this.systemParameters = Collections.unmodifiableList(Arrays.asList(systemParameters));
    }

    /**
     * @return every parameter the configuration file of the utility may hold
     */
    public List<ConfigParameter> getAllParams() {
        return Arrays.asList(Utilities.getStaticFields(configParametersClass, ConfigParameter.class,
                ConfigParameter[]::new));
    }

    /**
     * @return the system parameters of the utility
     */
    public List<SYSTEM_PARAMETER> getSystemParameters() {
        return systemParameters;
    }

    /**
     * @return system parameter values as read from the internal settings, by parameter
     */
    public Map<SYSTEM_PARAMETER, String> getRawSettings() {
        return rawSettings;
    }

    public CommandLine getOptionsList() {
        return optionsList;
    }

    public void setOptionsList(CommandLine optionsList) {
        this.optionsList = optionsList;
    }

    /**
     * @return mode asked for, null when the command line gives none
     */
    public DeployMode getDeployMode() {
        return deployMode;
    }

    public void setDeployMode(DeployMode deployMode) {
        this.deployMode = deployMode;
    }

    /**
     * @return logger of the run; one which writes nothing until the logger link has made the real one
     */
    public UpgLogger getLogger() {
        return logger;
    }

    public void setLogger(UpgLogger logger) {
        this.logger = Objects.requireNonNull(logger);
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isConsole() {
        return console;
    }

    public void setConsole(boolean console) {
        this.console = console;
    }

    public boolean isZip() {
        return zip;
    }

    public void setZip(boolean zip) {
        this.zip = zip;
    }

    public boolean isLoadPassword() {
        return loadPassword;
    }

    public void setLoadPassword(boolean loadPassword) {
        this.loadPassword = loadPassword;
    }

    public boolean isLoadWinCredential() {
        return loadWinCredential;
    }

    public void setLoadWinCredential(boolean loadWinCredential) {
        this.loadWinCredential = loadWinCredential;
    }

    /**
     * @return true when the recovery data kept between runs is to be cleared
     */
    public boolean isDisableRecovery() {
        return disableRecovery;
    }

    public void setDisableRecovery(boolean disableRecovery) {
        this.disableRecovery = disableRecovery;
    }

    /**
     * @return true when only the named jobs are removed from the recovery data
     */
    public boolean isRemoveJobs() {
        return removeJobs;
    }

    public void setRemoveJobs(boolean removeJobs) {
        this.removeJobs = removeJobs;
    }

    /**
     * @return true when the checksum of the configuration file is computed anew, so that a changed
     * configuration file does not stop a resumed run
     */
    public boolean isRegenHash() {
        return regenHash;
    }

    public void setRegenHash(boolean regenHash) {
        this.regenHash = regenHash;
    }

    /**
     * @return true when this run follows another one (e.g. on another node of a cluster)
     */
    public boolean isFollower() {
        return follower;
    }

    public void setFollower(boolean follower) {
        this.follower = follower;
    }

    /**
     * @return true when jobs are to be taken back through their restore actions
     */
    public boolean isSystemRestore() {
        return systemRestore;
    }

    public void setSystemRestore(boolean systemRestore) {
        this.systemRestore = systemRestore;
    }

    /**
     * @return numbers of the jobs to restore
     */
    public List<Integer> getSystemRestores() {
        return systemRestores;
    }

    public void setSystemRestores(List<Integer> systemRestores) {
        this.systemRestores = Objects.requireNonNull(systemRestores);
    }

    /**
     * @return true when no earlier run of the same configuration left its state
     */
    public boolean isFirstExecution() {
        return firstExecution;
    }

    public void setFirstExecution(boolean firstExecution) {
        this.firstExecution = firstExecution;
    }

    public boolean isGlobalLogDirSet() {
        return globalLogDirSet;
    }

    public void setGlobalLogDirSet(boolean globalLogDirSet) {
        this.globalLogDirSet = globalLogDirSet;
    }

    /**
     * @return entries given to the pre-upgrade option, null when it was not given
     */
    public String getPreupgrade() {
        return preupgrade;
    }

    public void setPreupgrade(String preupgrade) {
        this.preupgrade = preupgrade;
    }

    public boolean isPreupgradeExcludeCDBROOT() {
        return preupgradeExcludeCDBROOT;
    }

    public void setPreupgradeExcludeCDBROOT(boolean preupgradeExcludeCDBROOT) {
        this.preupgradeExcludeCDBROOT = preupgradeExcludeCDBROOT;
    }

    public String getUserConfigFile() {
        return userConfigFile;
    }

    public void setUserConfigFile(String userConfigFile) {
        this.userConfigFile = userConfigFile;
    }

    public String getUserConfigChecksum() {
        return userConfigChecksum;
    }

    public void setUserConfigChecksum(String userConfigChecksum) {
        this.userConfigChecksum = userConfigChecksum;
    }

    public String getInternalConfigFile() {
        return internalConfigFile;
    }

    public void setInternalConfigFile(String internalConfigFile) {
        this.internalConfigFile = internalConfigFile;
    }

    public String getLogsBase() {
        return logsBase;
    }

    public void setLogsBase(String logsBase) {
        this.logsBase = logsBase;
    }

    public String getGlobalLogsBase() {
        return globalLogsBase;
    }

    public void setGlobalLogsBase(String globalLogsBase) {
        this.globalLogsBase = globalLogsBase;
    }

    public String getConfigFilesBase() {
        return configFilesBase;
    }

    public void setConfigFilesBase(String configFilesBase) {
        this.configFilesBase = configFilesBase;
    }

    public String getStateFile() {
        return stateFile;
    }

    public void setStateFile(String stateFile) {
        this.stateFile = stateFile;
    }

    public String getLockFile() {
        return lockFile;
    }

    public void setLockFile(String lockFile) {
        this.lockFile = lockFile;
    }

    /**
     * @return lock held on the lock file while the utility runs, null when none is held
     */
    public FileLock getFileLock() {
        return fileLock;
    }

    public void setFileLock(FileLock fileLock) {
        this.fileLock = fileLock;
    }

    public String getSqlFileDir() {
        return sqlFileDir;
    }

    public void setSqlFileDir(String sqlFileDir) {
        this.sqlFileDir = sqlFileDir;
    }

    public String getConfigPointerFile() {
        return configPointerFile;
    }

    public void setConfigPointerFile(String configPointerFile) {
        this.configPointerFile = configPointerFile;
    }

    public String getDefaultLogLocation() {
        return defaultLogLocation;
    }

    public void setDefaultLogLocation(String defaultLogLocation) {
        this.defaultLogLocation = defaultLogLocation;
    }

    /**
     * @return folder of the keystore, empty when the configuration disables it
     */
    public Optional<Path> getKeyStore() {
        return Optional.ofNullable(keyStore);
    }

    public void setKeyStore(Path keyStore) {
        this.keyStore = keyStore;
    }

    public FileParser getConfigFileParser() {
        return configFileParser;
    }

    public void setConfigFileParser(FileParser configFileParser) {
        this.configFileParser = configFileParser;
    }

    /**
     * @return build information of the utility, read from its build bundle on first use
     */
    public Map<String, String> getBuildInfo() {
        if (buildInfo == null) {
            buildInfo = CommonConfigUtils.buildInfo();
        }
        return buildInfo;
    }

    public void setBuildInfo(Map<String, String> buildInfo) {
        this.buildInfo = buildInfo;
    }

    /**
     * @return by prefix, the source ({@link #SOURCE_BASE}) and target ({@link #TARGET_BASE}) ORACLE_BASE
     */
    public Map<String, String[]> getOracleBaseMap() {
        return oracleBaseMap;
    }

    public void setOracleBaseMap(Map<String, String[]> oracleBaseMap) {
        this.oracleBaseMap = Objects.requireNonNull(oracleBaseMap);
    }

    /**
     * @param prefix prefix of the entry
     * @param index  {@link #SOURCE_BASE} or {@link #TARGET_BASE}
     * @return the ORACLE_BASE worked out for the entry, empty when unknown
     */
    public Optional<String> getOracleBase(String prefix, int index) {
        return Optional.ofNullable(oracleBaseMap.get(prefix))
                .filter(bases -> index >= 0 && index < bases.length)
                .map(bases -> bases[index])
                .filter(base -> !base.equals(NOT_AVAILABLE));
    }

    /**
     * @param prefix    prefix of the entry
     * @param baseParam the source base parameter, or the target base one
     * @return the ORACLE_BASE worked out for the entry, empty when unknown
     */
    public Optional<String> getOracleBase(String prefix, ConfigParameter baseParam) {
        return getOracleBase(prefix, baseIndex(baseParam));
    }

    /**
     * @param prefix prefix of the entry
     * @param index  {@link #SOURCE_BASE} or {@link #TARGET_BASE}
     * @return the ORACLE_BASE worked out for the entry, "N/A" when unknown
     */
    public String getOracleBaseOrElse(String prefix, int index) {
        return getOracleBase(prefix, index).orElse(NOT_AVAILABLE);
    }

    /**
     * @param prefix    prefix of the entry
     * @param baseParam the source base parameter, or the target base one
     * @return the ORACLE_BASE worked out for the entry, else the value the configuration file
     * gives to the parameter, else "N/A"
     */
    public String getOracleBaseOrElse(String prefix, ConfigParameter baseParam) {
        return getOracleBase(prefix, baseParam)
                .orElseGet(() -> configFileParser == null ? NOT_AVAILABLE
                        : CommonConfigUtils.getValueOrDefault(configFileParser, baseParam, prefix, NOT_AVAILABLE));
    }

    private int baseIndex(ConfigParameter baseParam) {
        return baseParam.getName().equals(CommonConfigParameters.sourceBase.getName()) ? SOURCE_BASE : TARGET_BASE;
    }

    /**
     * Every ORACLE_BASE the configuration file gives to an entry.
     *
     * @param parser the configuration file
     * @param prefix prefix of the entry
     * @return the values of its base parameters
     */
    public Set<String> getOracleBaseValuesFromPrefix(FileParser parser, String prefix) {
        Set<String> values = new LinkedHashSet<>();
        for (ConfigParameter param : getAllParams()) {
            if (param.getName().endsWith("_base") && !param.isGlobal()) {
                values.add(CommonConfigUtils.getValueOrDefault(parser, param, prefix, NOT_AVAILABLE));
            }
        }
        return values;
    }

    /**
     * The target ORACLE_BASE of an entry: the target base parameter of the entry, else what the
     * target home gives, else the source ORACLE_BASE.
     *
     * @param prefix        prefix of the entry
     * @param orabaseSource the source ORACLE_BASE of the entry
     * @return the target ORACLE_BASE, "N/A" when unknown
     */
    public String getTargetOracleBaseValue(String prefix, String orabaseSource) {
        Optional<ConfigParameter> targetBase = findParam("target_base");
        if (targetBase.isPresent() && configFileParser != null) {
            String value = CommonConfigUtils.getOracleBaseValue(configFileParser, prefix,
                    CommonConfigParameters.targetHome, targetBase.get(), logger);
            if (!value.equals(NOT_AVAILABLE)) {
                return value;
            }
        }
        return orabaseSource;
    }

    /**
     * @param prefix prefix of the entry
     * @return true when the entry relocates a pluggable database; the upgrade gear says so
     */
    public boolean isRelocatePrefix(String prefix) {
        return false;
    }

    /**
     * @param parser the configuration file
     * @param prefix prefix of the entry
     * @return value the entry gives to the parameter that drops the Windows service of the source,
     * empty when the utility has no such parameter or the entry does not give it
     */
    public Optional<String> getDropServiceValueForPrefix(FileParser parser, String prefix) {
        return findParam("drop_win_src_service")
                .flatMap(param -> CommonConfigUtils.isParameterDefined(parser, param, prefix));
    }

    /**
     * @return parameter naming the target container database, empty when the utility has none
     */
    public Optional<ConfigParameter> getTargetCdbConfigParam() {
        return findParam("target_cdb");
    }

    /**
     * Check the deprecated log folder parameter.
     *
     * @param autoupgLogDir value of the deprecated parameter, null when not given
     * @return the error to show, null when the value can be used
     */
    public String validateGlobalLogDir(String autoupgLogDir) {
        if (autoupgLogDir != null && !Paths.get(autoupgLogDir).isAbsolute()) {
            return lang.txt("GC_ERR_CREATE_6", autoupgLogDir);
        }
        return null;
    }

    private Optional<ConfigParameter> findParam(String name) {
        return getAllParams().stream().filter(param -> param.getName().equals(name)).findFirst();
    }

    /**
     * @return builders of the configurations, by prefix of the configuration file
     */
    public Map<String, BUILDER> getBuilderMap() {
        return builderMap;
    }

    /**
     * Keep the validator made for an entry, so that the later links reuse it.
     *
     * @param prefix    prefix of the entry
     * @param validator validator of the database of the entry
     */
    public void addValidatorToMap(String prefix, Object validator) {
        validatorMap.put(prefix, Objects.requireNonNull(validator));
    }

    /**
     * @param prefix    prefix of the entry
     * @param <V>       type of the validator
     * @return validator kept for the entry, null when none
     */
    @SuppressWarnings("unchecked")
    public <V> V getValidator(String prefix) {
        return (V) validatorMap.get(prefix);
    }

    /**
     * @return the configurations, by prefix of the configuration file
     */
    public Map<String, CONFIG> getUserConfigMap() {
        return userConfigs;
    }

    /**
     * @return the configurations, in the order of the configuration file
     */
    public List<CONFIG> getUserConfigs() {
        return new ArrayList<>(userConfigs.values());
    }

    public void setUserConfigs(Map<String, CONFIG> userConfigs) {
        this.userConfigs = Objects.requireNonNull(userConfigs);
    }

    /**
     * @return prefixes of the configuration file as written, before the entries are worked out
     */
    public List<String> getDirtyPrefixes() {
        if (dirtyPrefixes == null) {
            return configFileParser == null ? Collections.emptyList()
                    : new ArrayList<>(configFileParser.getUsablePrefixes());
        }
        return dirtyPrefixes;
    }

    public void setDirtyPrefixes(List<String> dirtyPrefixes) {
        this.dirtyPrefixes = dirtyPrefixes;
    }

    public List<String> getZipExclusionList() {
        return zipExclusionList;
    }

    public void setZipExclusionList(List<String> zipExclusionList) {
        this.zipExclusionList = Objects.requireNonNull(zipExclusionList);
    }

    public File getZipDestination() {
        return zipDestination;
    }

    public void setZipDestination(File zipDestination) {
        this.zipDestination = zipDestination;
    }

    /**
     * @return SIDs whose files are packed, all when empty
     */
    public List<String> getSidList() {
        return sidList;
    }

    public void setSidList(List<String> sidList) {
        this.sidList = Objects.requireNonNull(sidList);
    }
}
