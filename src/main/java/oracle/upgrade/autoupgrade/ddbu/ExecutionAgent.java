package oracle.upgrade.autoupgrade.ddbu;

import java.io.IOException;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CLU100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Acts on a follower run of a distributed upgrade on another node of the cluster: the run works
 * in a folder of that node with the configuration crafted for it.
 */
public final class ExecutionAgent {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final String hostname;
    private final String remoteDir;
    private final String configFile;
    private final UpgLogger logger;

    private ExecutionAgent(UpgradeConfig uc, String hostname, String remoteDir, String configFile,
                           UpgLogger logger) {
        this.uc = uc;
        this.hostname = hostname;
        this.remoteDir = remoteDir;
        this.configFile = configFile;
        this.logger = logger;
    }

    /**
     * @param uc         configuration of the job
     * @param hostname   the node of the follower run
     * @param remoteDir  folder of the follower run on that node
     * @param configFile configuration crafted for the follower run
     * @param logger     to use for logging
     * @return the agent
     */
    public static ExecutionAgent newInstance(UpgradeConfig uc, String hostname, String remoteDir, String configFile,
                                             UpgLogger logger) {
        return new ExecutionAgent(uc, hostname, remoteDir, configFile, logger);
    }

    /**
     * Tells whether the process of the follower run still runs java on its node.
     *
     * @param pid process id of the follower run on its node
     * @return true when the process exists and is a java process; false when it is gone or can
     *     not be queried
     */
    public boolean isJavaProcessRunning(String pid) {
        if (pid == null || !pid.trim().matches("\\d+")) {
            logger.warn(lang.entxt("EA_INVALID_PID", pid, hostname));
            return false;
        }
        final String command = Constants.IS_WINDOWS
                ? String.format("tasklist /NH /FI \"PID eq %s\"", pid.trim())
                : String.format("ps -p %s -o args=", pid.trim());
        try {
            final String out = ClusterwareUtils.remoteExecute(command, hostname, logger, null, uc);
            logger.info(lang.entxt("EA_PROCESS_STATE", pid, hostname, remoteDir, configFile, out));
            return out != null && out.toLowerCase().contains("java");
        } catch (CLU100 | IOException e) {
            logger.warn(lang.entxt("EA_PROCESS_QUERY_FAILED", pid, hostname, e.getMessage()));
            return false;
        }
    }
}
