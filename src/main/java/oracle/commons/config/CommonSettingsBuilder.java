/*
 * Collects the settings of a run through chained setters and hands them to the CommonSettings
 * constructor, which reads these package-private fields directly when a subclass's create or
 * createAndSet builds the result. Each field starts at a default, so only values that differ need
 * a setter call. The builder keeps the references it is given. The constructor copies the entry
 * list and both maps, so changes made to them before create reach the settings and later ones do
 * not. Each create reads the fields as they stand at that moment.
 */
package oracle.commons.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.CommonParameter;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.UserAction;

/**
 * Builds the settings of a run.
 *
 * @param <CONFIG>           configuration of one entry of the configuration file
 * @param <SYSTEM_PARAMETER> system parameters of the utility
 * @param <JOB>              job of the utility
 * @param <SETTINGS>         settings built
 * @param <SELF>             the builder itself
 */
public abstract class CommonSettingsBuilder<CONFIG extends CommonConfig, SYSTEM_PARAMETER extends CommonParameter,
        JOB extends CommonJob<?, ?, JOB>, SETTINGS extends CommonSettings<CONFIG, SYSTEM_PARAMETER, JOB>,
        SELF extends CommonSettingsBuilder<CONFIG, SYSTEM_PARAMETER, JOB, SETTINGS, SELF>> {

    /**
     * No default: stays null unless setDepMode is called, and the settings then hold null.
     */
    DeployMode depMode;
    /**
     * The entry list and both maps must not be null, because the settings constructor copies them
     * with new ArrayList and new LinkedHashMap; their setters reject null for that reason.
     */
    List<CONFIG> configEntries = new ArrayList<>();
    Map<SYSTEM_PARAMETER, String> sysParams = new LinkedHashMap<>();
    /**
     * Text fields start as "N/A" rather than null, but their setters accept null and pass it
     * through to the settings.
     */
    String globalLogsBase = "N/A";
    String globalLogsDir = "N/A";
    String configFilesBase = "N/A";
    String configFilePath = "N/A";
    String userConfigChecksum = "N/A";
    String stateFile = "N/A";
    String sqlFileDir = "N/A";
    /**
     * The immutable empty default is safe to hand over, since the settings copy it into a new
     * LinkedHashMap.
     */
    Map<String, String> build = Collections.emptyMap();
    UserAction beforeAction = UserAction.newValidEmptyUserAction();
    UserAction afterAction = UserAction.newValidEmptyUserAction();
    boolean follower = false;
    boolean debug = false;
    boolean restoreOnFail = false;
    boolean loadPassword = false;
    boolean allowInternetAccess = true;
    /**
     * Seconds between writes of the progress file; no range check, so zero or a negative value
     * reaches the settings as given.
     */
    int progressWritingInterval = 30;
    /**
     * Null unless set; the settings constructor takes it as is, unlike CommonSettings.setLogger,
     * which rejects null.
     */
    UpgLogger upgLogger;
    boolean console = true;
    boolean firstExecution = true;

    /**
     * @return new settings
     */
    public abstract SETTINGS create();

    /**
     * @return new settings, made the current ones of the utility
     */
    public abstract SETTINGS createAndSet();

    /**
     * The cast holds only when each subclass names itself as SELF, for example class X extends
     * CommonSettingsBuilder<..., X>; the setters then return the subclass type, so the subclass's
     * own setters stay reachable in the same chain.
     */
    @SuppressWarnings("unchecked")
    private SELF self() {
        return (SELF) this;
    }

    public SELF setDepMode(DeployMode depMode) {
        this.depMode = depMode;
        return self();
    }

    public SELF setConfigEntries(List<CONFIG> configEntries) {
        this.configEntries = Objects.requireNonNull(configEntries);
        return self();
    }

    public SELF setSysParams(Map<SYSTEM_PARAMETER, String> sysParams) {
        this.sysParams = Objects.requireNonNull(sysParams);
        return self();
    }

    public SELF setGlobalLogsBase(String globalLogsBase) {
        this.globalLogsBase = globalLogsBase;
        return self();
    }

    public SELF setGlobalLogsDir(String globalLogsDir) {
        this.globalLogsDir = globalLogsDir;
        return self();
    }

    public SELF setConfigFilesBase(String configFilesBase) {
        this.configFilesBase = configFilesBase;
        return self();
    }

    public SELF setConfigFilePath(String configFilePath) {
        this.configFilePath = configFilePath;
        return self();
    }

    public SELF setUserConfigChecksum(String userConfigChecksum) {
        this.userConfigChecksum = userConfigChecksum;
        return self();
    }

    public SELF setStateFile(String stateFile) {
        this.stateFile = stateFile;
        return self();
    }

    public SELF setSqlFileDir(String sqlFileDir) {
        this.sqlFileDir = sqlFileDir;
        return self();
    }

    public SELF setBuild(Map<String, String> build) {
        this.build = Objects.requireNonNull(build);
        return self();
    }

    public SELF setBeforeAction(UserAction beforeAction) {
        this.beforeAction = Objects.requireNonNull(beforeAction);
        return self();
    }

    public SELF setAfterAction(UserAction afterAction) {
        this.afterAction = Objects.requireNonNull(afterAction);
        return self();
    }

    public SELF setFollower(boolean follower) {
        this.follower = follower;
        return self();
    }

    public SELF setDebug(boolean debug) {
        this.debug = debug;
        return self();
    }

    public SELF setRestoreOnFail(boolean restoreOnFail) {
        this.restoreOnFail = restoreOnFail;
        return self();
    }

    public SELF setLoadPassword(boolean loadPassword) {
        this.loadPassword = loadPassword;
        return self();
    }

    public SELF setAllowInternetAccess(boolean allowInternetAccess) {
        this.allowInternetAccess = allowInternetAccess;
        return self();
    }

    public SELF setProgressWritingInterval(int progressWritingInterval) {
        this.progressWritingInterval = progressWritingInterval;
        return self();
    }

    public SELF setUpgLogger(UpgLogger upgLogger) {
        this.upgLogger = upgLogger;
        return self();
    }

    public SELF setConsole(boolean console) {
        this.console = console;
        return self();
    }

    public SELF setFirstExecution(boolean firstExecution) {
        this.firstExecution = firstExecution;
        return self();
    }
}
