package oracle.commons.config;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.CommonParameter;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.UserAction;

/**
 * Settings of a run, made once the start links have read the command line, the internal settings
 * and the configuration file. They are kept in the recovery data of the run, so that a later run
 * of the same configuration resumes with them.
 *
 * @param <CONFIG>           configuration of one entry of the configuration file
 * @param <SYSTEM_PARAMETER> system parameters of the utility
 * @param <JOB>              job of the utility
 */
public abstract class CommonSettings<CONFIG extends CommonConfig, SYSTEM_PARAMETER extends CommonParameter,
        JOB extends CommonJob<?, ?, JOB>> implements Serializable {

    private static final long serialVersionUID = 6315804785367218721L;

    private final DeployMode depMode;
    private final List<CONFIG> configEntries;
    private final Map<SYSTEM_PARAMETER, String> sysParams;
    private final String globalLogsBase;
    private final String globalLogsDir;
    private final String configFilesBase;
    private final String configFilePath;
    private final String userConfigChecksum;
    private final String stateFile;
    private final String sqlFileDir;
    private final Map<String, String> build;
    private final UserAction beforeAction;
    private final UserAction afterAction;
    private final boolean follower;
    private final boolean debug;
    private final boolean restoreOnFail;
    private final boolean loadPassword;
    private final boolean allowInternetAccess;
    private final int progressWritingInterval;
    private final LocalDateTime startTime = LocalDateTime.now();

    private transient UpgLogger logger;
    private boolean console;
    private boolean firstExecution;
    private boolean globalBeforeActionExecuted = false;
    private boolean globalAfterActionExecuted = false;
    private List<Integer> restoreJobs = Collections.emptyList();

    protected CommonSettings(CommonSettingsBuilder<CONFIG, SYSTEM_PARAMETER, JOB, ?, ?> builder) {
        this.depMode = builder.depMode;
        this.configEntries = Collections.unmodifiableList(new ArrayList<>(builder.configEntries));
        this.sysParams = new LinkedHashMap<>(builder.sysParams);
        this.globalLogsBase = builder.globalLogsBase;
        this.globalLogsDir = builder.globalLogsDir;
        this.configFilesBase = builder.configFilesBase;
        this.configFilePath = builder.configFilePath;
        this.userConfigChecksum = builder.userConfigChecksum;
        this.stateFile = builder.stateFile;
        this.sqlFileDir = builder.sqlFileDir;
        this.build = new LinkedHashMap<>(builder.build);
        this.beforeAction = builder.beforeAction;
        this.afterAction = builder.afterAction;
        this.follower = builder.follower;
        this.debug = builder.debug;
        this.restoreOnFail = builder.restoreOnFail;
        this.loadPassword = builder.loadPassword;
        this.allowInternetAccess = builder.allowInternetAccess;
        this.progressWritingInterval = builder.progressWritingInterval;
        this.logger = builder.upgLogger;
        this.console = builder.console;
        this.firstExecution = builder.firstExecution;
    }

    /**
     * @return system parameter holding the seconds between two job lists shown without console
     */
    public abstract SYSTEM_PARAMETER getLsjNoConsoleTimerParameter();

    /**
     * @return system parameter holding the time a check may run
     */
    public abstract SYSTEM_PARAMETER getSystemChecksAbortTimer();

    /**
     * @return HTTP answer codes after which a request to the download server is sent again
     */
    public abstract List<Integer> getRetryHttpCodes();

    public DeployMode getDepMode() {
        return depMode;
    }

    /**
     * @return the configurations of the jobs, in the order of the configuration file
     */
    public List<CONFIG> getConfigEntries() {
        return configEntries;
    }

    /**
     * @param sid SID of a database
     * @return its configuration, null when the configuration file has none for it
     */
    public CONFIG findConfigFromSID(String sid) {
        return configEntries.stream()
                .filter(config -> config.getSid().equalsIgnoreCase(sid))
                .findFirst()
                .orElse(null);
    }

    /**
     * @return the first configuration whose Windows credential file is the global (shared) one
     */
    public Optional<CONFIG> findOptionalConfigWithGlobalWindowsCred() {
        return configEntries.stream()
                .filter(config -> config.getWinCredential() != null && !config.getWinCredential().equals("N/A"))
                .filter(config -> !config.getWinCredential().endsWith(config.getSid() + ".xml"))
                .findFirst();
    }

    /**
     * @param parameter system parameter
     * @return its value from the internal settings
     */
    public String sysParam(SYSTEM_PARAMETER parameter) {
        String value = sysParams.get(parameter);
        if (value == null) {
            throw new IllegalArgumentException(parameter.getParameterName());
        }
        return value;
    }

    /**
     * @param parameter system parameter
     * @return its value from the internal settings, as a number
     */
    public int sysIntParam(SYSTEM_PARAMETER parameter) {
        return Integer.parseInt(sysParam(parameter).trim());
    }

    /**
     * @return the time a check may run, from {@link #getSystemChecksAbortTimer()}
     */
    public int getSystemChecksAbortTimerAsInt() {
        return sysIntParam(getSystemChecksAbortTimer());
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public void setLogger(UpgLogger logger) {
        this.logger = Objects.requireNonNull(logger);
    }

    /**
     * @return the folder chosen for the logs of all jobs (global log directory)
     */
    public String getGlobalLogsBase() {
        return globalLogsBase;
    }

    /**
     * @return the folder of the utility's own logs under the global log directory
     */
    public String getGlobalLogsDir() {
        return globalLogsDir;
    }

    public String getConfigFilesBase() {
        return configFilesBase;
    }

    /**
     * @return the configuration file of the run
     */
    public String getConfigFilePath() {
        return configFilePath;
    }

    public String getUserConfigChecksum() {
        return userConfigChecksum;
    }

    public String getStateFile() {
        return stateFile;
    }

    public String getSqlFileDir() {
        return sqlFileDir;
    }

    /**
     * @return folder where the exchanges with the download server are logged and cached
     */
    public Path getAruPath() {
        return Paths.get(globalLogsDir, "aru");
    }

    /**
     * @return build information of the utility
     */
    public Map<String, String> getBuild() {
        return build;
    }

    public UserAction getBeforeAction() {
        return beforeAction;
    }

    public UserAction getAfterAction() {
        return afterAction;
    }

    public boolean isGlobalBeforeActionExecuted() {
        return globalBeforeActionExecuted;
    }

    public void setGlobalBeforeActionExecuted(boolean globalBeforeActionExecuted) {
        this.globalBeforeActionExecuted = globalBeforeActionExecuted;
    }

    public boolean isGlobalAfterActionExecuted() {
        return globalAfterActionExecuted;
    }

    public void setGlobalAfterActionExecuted(boolean globalAfterActionExecuted) {
        this.globalAfterActionExecuted = globalAfterActionExecuted;
    }

    public boolean isFollower() {
        return follower;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * @return true when a job that fails is restored at once
     */
    public boolean isRestoreOnFail() {
        return restoreOnFail;
    }

    public boolean isLoadPassword() {
        return loadPassword;
    }

    /**
     * @return true when the run may reach the download server
     */
    public boolean allowInternetAccess() {
        return allowInternetAccess;
    }

    /**
     * @return seconds between two writes of the progress file
     */
    public int getProgressWritingInterval() {
        return progressWritingInterval;
    }

    public boolean isConsole() {
        return console;
    }

    public void setConsole(boolean console) {
        this.console = console;
    }

    public boolean isFirstExecution() {
        return firstExecution;
    }

    public void setFirstExecution(boolean firstExecution) {
        this.firstExecution = firstExecution;
    }

    /**
     * @param restoreJobs numbers of the jobs this run restores
     */
    public void setRestoreJobs(List<Integer> restoreJobs) {
        this.restoreJobs = new ArrayList<>(Objects.requireNonNull(restoreJobs));
    }

    /**
     * @return numbers of the jobs this run restores
     */
    public List<Integer> systemRestoreJobs() {
        return restoreJobs;
    }

    /**
     * @return true when this run restores jobs
     */
    public boolean isSystemRestore() {
        return !restoreJobs.isEmpty();
    }

    /**
     * @return when the settings were made
     */
    public LocalDateTime getStartTime() {
        return startTime;
    }

    /**
     * @return name of this host
     */
    public String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return Optional.ofNullable(System.getenv("HOSTNAME")).orElse("localhost");
        }
    }
}
