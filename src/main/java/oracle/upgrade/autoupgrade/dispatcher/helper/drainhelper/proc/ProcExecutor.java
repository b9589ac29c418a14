/*
 * Runs an external command and treats it as successful only when the process succeeds and its
 * lower-cased output contains a given token. On failure it logs the output and throws the caller's
 * exception, unless a pattern marks the failure as ignorable. In that case the raw output is
 * returned just as on success.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.proc;

import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * Utility class to execute external processes.
 * 
 */
public class ProcExecutor {

  /**
   * Delegates with suppressWarningOnError false, so warnings from a failing command are kept.
   */
  public static String execProcess(List<String> runCommand, String token,
                                   Function<String, AutoUpgException> error, Pattern ignorePattern,
                                   DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB executionEnv)
      throws AutoUpgException {

    return execProcess(runCommand, token, error, ignorePattern, dispatcherHelper, executionEnv,
                       false);
  }

  /**
   * Executes a command stored in the <code>runCommand</code> object. It verifies that the output
   * contains the <code>token</code> to consider the process successful. If not successful or if the
   * token is not found, this method generates an {@link AutoUpgException} with the specific error
   * code that the parameter <code>error</code> constructor returns.
   * 
   * The <code>ignorePattern</code> indicates the error messages to ignore on the command execution.
   * 
   * The <code>executionEnv</code> sets the type of environment on which the process should be
   * executed
   * 
   * The <code>suppressWarningOnError</code> removes warning messages if a command fails. This same
   * response should be interpreted by the caller code and decide what to do.
   */
  public static String execProcess(List<String> runCommand, String token,
                                   Function<String, AutoUpgException> error, Pattern ignorePattern,
                                   DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB executionEnv,
                                   boolean suppressWarningOnError)
      throws AutoUpgException {
    ExecuteProcess exProc;

    // The environment comes from the dispatcher's upgrade config and the selected database, and
    // the process logs through the dispatcher's logger.
    exProc = new ExecuteProcess(ExecutionEnv.getEnv(dispatcherHelper.getUc(), executionEnv),
                                dispatcherHelper.getLogger());
    ExecuteProcess.ProcessResult pResult = exProc.doCmds(runCommand, null, null, suppressWarningOnError);
    String rawOutput = pResult.getRawOutput();
    // Only the output is lower-cased, not the token, so the token must be given in lower case:
    // token "success" matches output "SUCCESS", while token "Success" never matches.
    if ((!pResult.wasSuccessful()
        || (!rawOutput.toLowerCase().toLowerCase().contains(token)))) {
      String excMessage = error + "#" + rawOutput;
      // A null pattern ignores nothing. A pattern found anywhere in the message, including the
      // output, skips the log and the throw, so the output of a failed run is returned.
      if (ignorePattern == null || !ignorePattern.matcher(excMessage).find()) {
        dispatcherHelper.getLogger().errorBoth("UCM_62", excMessage);
        throw error.apply(excMessage);
      }
    }
    return rawOutput;
  }
}
