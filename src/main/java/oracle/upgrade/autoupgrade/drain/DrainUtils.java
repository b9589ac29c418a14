package oracle.upgrade.autoupgrade.drain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Utility methods for the 'drain' phase
 */
public class DrainUtils {

    private static final Language lang = Language.getInstance();

    private DrainUtils() {
        // Avoid instantiation of utility bean
    }

    /**
     * Returns the password file name used at the source based on the given
     * configuration.
     *
     * @param uc
     *            configuration
     * @return the password file name
     */
    public static String getPasswordFileName(UpgradeConfig uc) {
        if (Constants.IS_WINDOWS) {
            return "PWD" + uc.getDbUniqueName() + ".ora";
        }
        return "orapw" + uc.getDbUniqueName();
    }

    /**
     * Returns the password file name used at the source depending of the given
     * instance
     *
     * @param instance
     *            connection
     * @return the password file name
     */
    public static String getPasswordFileName(Instance instance) {
        if (Constants.IS_WINDOWS) {
            return "PWD" + instance.getInstanceName() + ".ora";
        }
        return "orapw" + instance.getInstanceName();
    }

    /**
     * Returns the Directory suffix, database in Windows, dbs in Unix
     *
     * @return the directory suffix
     */
    public static String getDirectorySuffix() {
        if (Constants.IS_WINDOWS) {
            return "database";
        }
        return "dbs";
    }

    /**
     * Returns the name of the stand-by specific spfile file name based on the given
     * instance name
     *
     * @param instance
     *            connection
     * @return the spfile name
     */
    public static String getSpfileNameForStBy(Instance instance) {
        return "spfile" + instance.getInstanceName() + ".ora";
    }

    /**
     * Returns the name of the stand-by specific init file name based on the given
     * instance name
     *
     * @param instance
     *            connection
     * @return the init file name
     */
    public static String getInitNameForStBy(Instance instance) {
        return "init" + instance.getInstanceName() + ".ora";
    }

    /**
     * Executes a command in DGMGRL and returns the output if successful, null
     * otherwise
     * 
     * @param env
     *            ExecutionEnv
     * @param command
     *            String
     * @param drainLogger
     *            UpgLogger
     * @param jobId
     *            integer
     * @return String message with the result
     */
    public static String executeDGMGRLWithOutput(ExecutionEnv env, String command, UpgLogger drainLogger, int jobId) {
        drainLogger.info(lang.txt("DG_DGMGRL_EXECUTION_COMMAND", jobId));
        List<String> arguments = Collections.singletonList(command);
        ExecuteProcess.ProcessResult pResult = DrainUtils.executeDGMGRL(env, arguments, drainLogger);
        if (!pResult.wasSuccessful()) {
            drainLogger.error(lang.txt("DG_DGMGRL_ERROR", pResult.getLoggedLocalOutput(), jobId));
            return null;
        }
        drainLogger.info(lang.txt("DG_DGMGRL_SUCCESS", jobId));
        return pResult.getRawOutput();
    }

    /**
     * Executes a set of commands in DGMGRL
     * 
     * @param env
     *            ExecutionEnv
     * @param arguments
     *            List of String
     * @param drainLogger
     *            UpgLogger
     * @param jobId
     *            integer
     * @return boolean true if successful and has no ORA-
     */
    public static boolean executeDGMGRLCommands(ExecutionEnv env, List<String> arguments, UpgLogger drainLogger,
            int jobId) {
        drainLogger.info(lang.txt("DG_DGMGRL_EXECUTION_COMMANDS", jobId));
        ExecuteProcess.ProcessResult pResult = DrainUtils.executeDGMGRL(env, arguments, drainLogger);
        if (pResult.wasSuccessful() && !pResult.hasOraError()) {
            drainLogger.info(lang.txt("DG_DGMGRL_SUCCESS", jobId));
            return true;
        }
        drainLogger.error(lang.txt("DG_DGMGRL_ERROR", pResult.getLoggedLocalOutput(), jobId));
        return false;
    }

    /**
     * Executes a dgmgrl command in the way established by the configuration
     * 
     * @param env
     *            ExecutionEnv
     * @param arguments
     *            List of String
     * @param drainLogger
     *            UpgLogger
     * @return ProcessResult of the execution
     */
    private static ExecuteProcess.ProcessResult executeDGMGRL(ExecutionEnv env, List<String> arguments,
            UpgLogger drainLogger) {
        List<String> commands = new ArrayList<>();
        String dgmgrl = env.getOracleHome() + Constants.FILE_SEP + "bin" + Constants.FILE_SEP + "dgmgrl";
        commands.add(dgmgrl);
        commands.add("/");
        ExecuteProcess executeProcess = new ExecuteProcess(env, drainLogger);
        return executeProcess.doCmds(commands, arguments, null, true);
    }

}
