/*
 * Runs a command list through ExecuteProcess and turns an unsuccessful result into a COM142 that
 * carries the process's raw output, so callers receive only successful results.
 */
package oracle.commonx.windows.processor;

import java.util.List;

import oracle.commons.utils.errors.COM142;
import oracle.commonx.lang.Language;
import oracle.commonx.processes.ExecuteProcess;

public final class CommandRunner {
    final static Language lang = Language.getInstance();


    public static ExecuteProcess.ProcessResult runCommand(final ExecuteProcess exProc, final List<String> runCommand)
            throws COM142 {
        final ExecuteProcess.ProcessResult pResult = exProc.doCmds(runCommand, false);

        if (!pResult.wasSuccessful()) {
            throw new COM142(null, lang.txt("WSM"), pResult.getRawOutput());
        }

        return pResult;

    }
}
