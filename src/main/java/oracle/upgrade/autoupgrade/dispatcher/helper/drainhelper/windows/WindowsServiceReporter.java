/*
 * Runs the system sc.exe against a named service and turns the result into a ServiceState or a
 * process id through WindowsServiceQueryParser. runSc is the shared step: it logs the start and
 * the query and returns the raw process result. getServiceStatus uses the plain query and
 * getServicePid the extended one. Each of them logs the outcome and then the END marker, which
 * runSc does not log.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;

/**
 * Utility to report the status of a Windows service present (or not) in the system/OS.
 *
 */
public class WindowsServiceReporter {
    /** I18n translation service. */
    private static final Language lang = Language.getInstance();

    /**
     * No creation!
     */
    private WindowsServiceReporter() {
    }

    /**
     * Executes the Windows 'sc' command to query a service..
     *
     * @param upgcfg - the AutoUpgrade configuration object.
     * @param logger - the logger in context.
     * @param serviceName - the name of the service to parse the sc query/queryex.
     * @param useQueryEx whether <i>sc queryex</i> should be used instead of <i>sc query</i>.
     * @return the result of the execution.
     */
    public static ExecuteProcess.ProcessResult runSc(final CommonConfig upgcfg, final UpgLogger logger, final String serviceName, final boolean useQueryEx) {
        logger.info(lang.entxt("START"));

        logger.info(lang.entxt("WSRPT_QUERY", serviceName));

        // sc.exe is given by its full path under the Windows system directory, followed by query
        // or queryex and the service name as separate arguments.
        final List<String> commands = //
                Arrays.asList(Constants.WINDOWS_SYSTEM_DIR.resolve("sc.exe").toString(), // full path to sc.exe
                              useQueryEx ? "queryex" : "query", // what OS command: 'query' or 'queryex'
                              serviceName); // and service
        // The environment is always that of the SOURCE database, whatever service is being
        // queried.
        final ExecuteProcess proc = new ExecuteProcess(ExecutionEnv.getEnv(upgcfg, ExecutionEnv.SelectDB.SOURCE), logger);
        final ExecuteProcess.ProcessResult pResult = proc.doCmds(commands, null, null, true);
        return pResult;
    }

    /**
     * Queries the Windows service and gives back an enumerating state.
     * <br><br>
     * The command: 'sc query name'
     * @param upgcfg - the AutoUpgrade configuration object.
     * @param logger - the logger in context.
     * @param serviceName - the name of the service to parse the sc query.
     * @return the representation of the service state: {@link ServiceState#UNKNOWN} if unable to ascertain.
     */
    public static ServiceState getServiceStatus(final CommonConfig upgcfg, final UpgLogger logger, final String serviceName) {
        final ExecuteProcess.ProcessResult pResult = runSc(upgcfg, logger, serviceName, false);
        final ServiceState svcState = new WindowsServiceQueryParser(pResult).getServiceState();
        // An UNKNOWN result is logged as a warning and every known state as info; the state is
        // returned either way.
        if (svcState != ServiceState.UNKNOWN){
            logger.info (lang.entxt ("WSRPT_STATUS",  serviceName, svcState));
        }else{
            logger.warn (lang.entxt ("WSRPT_STATUS",  serviceName, svcState));
        }
        logger.info(lang.entxt("END"));
        return svcState;
    }

    /**
     * Queries the Windows service and gives back process id of said service.
     * <br><br>
     * The command: 'sc queryex name'
     * @param upgcfg - the AutoUpgrade configuration object.
     * @param logger - the logger in context.
     * @param serviceName - the name of the service to parse the sc queryex.
     * @return the Process ID.
     */
    public static Optional<Long> getServicePid(final CommonConfig upgcfg, final UpgLogger logger, final String serviceName) {
        final ExecuteProcess.ProcessResult pResult = runSc(upgcfg, logger, serviceName, true);
        final Optional<Long> pidO = new WindowsServiceQueryParser(pResult).getServicePid();
        // The Optional itself goes into the message, so an absent PID is logged as an empty
        // Optional and does not cause a failure.
        logger.info(lang.entxt("WSRPT_PID", serviceName, pidO));
        logger.info(lang.entxt("END"));
        return pidO;
    }

}
