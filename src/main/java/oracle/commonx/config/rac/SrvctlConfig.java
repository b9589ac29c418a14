package oracle.commonx.config.rac;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.RacConfigInfo;
import oracle.commons.utils.errors.COM105;
import oracle.commons.utils.errors.COM135;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;

/**
 * Reads the clusterware configuration of a database through the srvctl utility of a home, and the
 * instance details through the queries of the database ({@link RacConfigInfo}).
 * <p>
 * From release 12 on srvctl takes the long option names ({@code -db}, {@code -env}); older homes take
 * the short ones ({@code -d}, {@code -t}).
 */
public class SrvctlConfig implements SrvctlScannable {

    private static final int LONG_OPTIONS_RELEASE = 12;

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final ExecutionEnv env;
    private final String oracleHome;
    private final String dbUniqueName;
    private final boolean longOptions;
    private final RacConfigInfo racInfo;

    /**
     * @param logger     logger
     * @param oracleHome home whose srvctl is run
     * @param version    release of the home
     * @param racInfo    the database, as its queries describe it
     */
    public SrvctlConfig(UpgLogger logger, String oracleHome, String version, RacConfigInfo racInfo) {
        this.logger = logger;
        this.oracleHome = oracleHome;
        this.env = ExecutionEnv.getOracleHomeOnlyEnv(oracleHome);
        this.racInfo = racInfo;
        this.dbUniqueName = racInfo.getDbUniqueName();
        this.longOptions = isLongOptionsRelease(version);
    }

    /**
     * @param config the database
     * @param env    environment of the home whose srvctl is run
     * @param logger logger
     */
    public SrvctlConfig(CommonConfig config, ExecutionEnv env, UpgLogger logger) {
        this.logger = logger;
        this.env = env;
        this.oracleHome = env.getOracleHome();
        this.racInfo = null;
        this.dbUniqueName = config.getDbUniqueName();
        this.longOptions = isLongOptionsRelease(oracleHome != null && oracleHome.equals(config.getTargetHome())
                ? config.getTargetVersion() : config.getSourceVersion());
    }

    private static boolean isLongOptionsRelease(String version) {
        try {
            return version == null || version.equals("N/A")
                    || Utilities.getMajorVersion(version) >= LONG_OPTIONS_RELEASE;
        } catch (RuntimeException e) {
            return true;
        }
    }

    private String dbOption() {
        return longOptions ? "-db" : "-d";
    }

    private List<String> srvctl(String... args) {
        List<String> command = new ArrayList<>();
        command.add(String.join(Constants.FILE_SEP, oracleHome, "bin", "srvctl" + (Constants.IS_WINDOWS ? ".bat" : "")));
        command.addAll(Arrays.asList(args));
        return command;
    }

    private String run(List<String> command) throws COM135 {
        logger.info(lang.entxt("LOG_ONE_VALUE", String.join(" ", command)));
        ExecuteProcess.ProcessResult result = new ExecuteProcess(env, logger).doCmds(command, false);
        String output = result.getRawOutput() == null ? "" : result.getRawOutput();
        logger.info(lang.entxt("LOG_TWO_VALUES", result.getErrorCode(), output));
        if (!result.wasSuccessful() || output.contains("PRCD-") || output.contains("PRCR-")) {
            throw new COM135(null, output);
        }
        return output;
    }

    @Override
    public String getSrvctlConfigOutput() throws CommonException {
        return run(srvctl("config", "database", dbOption(), dbUniqueName));
    }

    @Override
    public String getInstancesStatus() throws CommonException {
        return run(srvctl("status", "database", dbOption(), dbUniqueName));
    }

    @Override
    public String getEnvVarsInSrvctl() throws CommonException {
        return run(srvctl("getenv", "database", dbOption(), dbUniqueName));
    }

    /**
     * Sets an environment variable of the database in the clusterware.
     *
     * @param name  the variable
     * @param value its value
     * @throws CommonException if srvctl fails
     */
    public void setEnvVarsInSRVCTL(String name, String value) throws CommonException {
        try {
            run(srvctl("setenv", "database", dbOption(), dbUniqueName, longOptions ? "-env" : "-t",
                    name + "=" + value));
        } catch (COM135 e) {
            throw new COM105(e, name);
        }
    }

    @Override
    public String getSpfileLocationFromQuery() {
        return racInfo == null ? null : racInfo.getSpfileFromQuery();
    }

    @Override
    public List<String> getSpfileLocation() {
        if (racInfo == null || racInfo.getSpfileInfo() == null) {
            return Collections.emptyList();
        }
        return racInfo.getSpfileInfo();
    }

    @Override
    public List<String> getNodeInstanceInfo() {
        return racInfo == null ? Collections.emptyList() : racInfo.getNodeInstanceInfo();
    }

    @Override
    public boolean isClusterDatabase() {
        return racInfo != null && racInfo.findClusterDatabaseValue();
    }
}
