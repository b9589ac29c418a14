/*
 * Locates a utility in an Oracle home's bin directory, runs it through a caller-supplied
 * ExecuteProcess with optional arguments, and returns the raw ProcessResult for the caller to
 * judge.
 */
package oracle.commonx.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.COM102;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecuteProcess.ProcessResult;
import oracle.commonx.processes.ExecutionEnv;

public final class ProcessExecutor {

    public static ProcessResult runOracleUtility(
            ExecutionEnv env, 
            ExecuteProcess executeProcess,
            String utilityName, 
            List<String> additionalCmd, 
            boolean removeNewLines
    ) throws CommonException {
       // Defaults suppressWarningOnError to false.
       return runOracleUtility(env, executeProcess, utilityName, additionalCmd, removeNewLines, false);
    }

    public static ProcessResult runOracleUtility(
            ExecutionEnv env, 
            ExecuteProcess executeProcess,
            String utilityName, 
            List<String> additionalCmd, 
            boolean removeNewLines, 
            boolean suppressWarningOnError
    ) throws CommonException {
       final String targetBin = env.getOracleHome() + Constants.FILE_SEP + "bin";
    
        // On Windows ".exe" is appended unless the name already ends in one of the listed
        // extensions, matched case-sensitively. orabase becomes orabase.exe and run.bat is left as
        // is; on other systems the name is used unchanged.
        final String utility = targetBin
                + Constants.FILE_SEP + utilityName + (!Constants.IS_WINDOWS ? ""
                : Pattern.compile("^.*\\.(dll|exe|bat|dat|pl|ini|dbl|bin|pm|sig|cl|cmd|sym|exp|lib|db|key|tlb|bmp)$").matcher(utilityName).matches() ? "" : ".exe");
        List<String> runCommand = new ArrayList<>();
        File file = new File(utility);
        // A missing executable throws COM102 before any process starts. Extra arguments follow the
        // executable in their given order.
        if (!file.exists()) { 
            throw new COM102(utilityName);
        } else {
            runCommand.add(utility);
            if (additionalCmd != null && additionalCmd.size() > 0) {
                runCommand.addAll(additionalCmd);
            }
        }
        ProcessResult pResult = executeProcess.doCmds(runCommand, null, null, suppressWarningOnError);
        // Newlines are trimmed only on success, so a failed run keeps its output as it was.
        if (pResult.wasSuccessful() && removeNewLines) {
            pResult.trimNewLines();
        }
        return pResult;
    }

}
