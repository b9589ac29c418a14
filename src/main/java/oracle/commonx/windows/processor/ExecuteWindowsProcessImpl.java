/*
 * Base class for Windows command runners. Its process method runs a command list in an empty
 * ExecutionEnv through CommandRunner and returns the raw output. A failed run raises COM142 there,
 * so subclasses such as ExecuteOradimProcess only build the argument list and pass it in.
 */
package oracle.commonx.windows.processor;

import java.util.List;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.COM142;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;

public abstract class ExecuteWindowsProcessImpl implements ExecuteWindowsProcess {
    private final CommonConfig config;
    private final ExecutionEnv.SelectDB selectDb;
    private final UpgLogger logger;

    private ExecuteWindowsProcess executeWindowsProcess;

    public ExecuteWindowsProcessImpl(final CommonConfig config,
            final ExecutionEnv.SelectDB selectDB,
            final UpgLogger logger) {
        this.config = config;
        this.selectDb = selectDB;
        this.logger = logger;
    }

    /**
     * Subclasses such as ExecuteOradimProcess override this.
     */
    @Override
    public String executeWindowsCmdProcess() throws CommonException {
       return executeWindowsProcess.executeWindowsCmdProcess();
    }

    protected String process(final List<String> runCommandList) throws COM142 {
        final ExecutionEnv env = ExecutionEnv.getEmptyEnv();

        final ExecuteProcess exProc = new ExecuteProcess(env, logger);

        // COM142 is thrown before any output is returned when the run fails.
        return CommandRunner.runCommand(exProc, runCommandList).getRawOutput();
    }
}
