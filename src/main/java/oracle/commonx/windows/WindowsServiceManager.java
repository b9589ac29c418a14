/*
 * Prepares and runs a Windows service action in two ordered steps. First it writes the PowerShell
 * script ps_script.ps1 into the configured temp directory. Then it calls the injected
 * ExecuteWindowsProcess, which is expected to run that same file, as ExecuteOradimProcess does,
 * and returns its output.
 */
package oracle.commonx.windows;

import java.io.IOException;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.Directory;
import oracle.commons.utils.errors.COM142;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.windows.processor.ExecuteWindowsProcess;
import oracle.commonx.windows.scripts.WindowsScriptHandler;

public class WindowsServiceManager {
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final CommonConfig config;
    private final ExecuteWindowsProcess executeWindowsProcess;
    private final WindowsScriptHandler windowsScriptHandler;
    private final ExecutionEnv.SelectDB selectDB;

    public WindowsServiceManager(
            final UpgLogger logger,
            final CommonConfig config,
            final ExecuteWindowsProcess executeWindowsProcess,
            final ExecutionEnv.SelectDB selectDB) {

        this.logger = logger;
        this.config = config;
        this.executeWindowsProcess = executeWindowsProcess;
        // Built here with the same logger rather than injected.
        this.windowsScriptHandler = new WindowsScriptHandler(logger);
        this.selectDB = selectDB;
    }


    public String executeAction() throws CommonException {
        logger.info("START");

        try {
            // Must run before executeWindowsCmdProcess, since the command reads this file; an
            // IOException becomes a COM142.
            windowsScriptHandler.createPowerShellScript(
                    config.getPath(Directory.TEMP_DIR).resolve("ps_script.ps1").toString());
        } catch (IOException e) {
            logger.error(lang.txt("IO_EXCEPTION_MESSAGE", e.getMessage()));
            throw new COM142(e, lang.txt("ERROR_ORADIM_EXECUTION", e.getMessage()), null);
        }

        // Errors from the command propagate as CommonException.
        final String result = executeWindowsProcess.executeWindowsCmdProcess();

        logger.info("STOP");
        return (result);

    }

}
