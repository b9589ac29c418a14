package oracle.upgrade.autoupgrade.utils.schema.actions;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.commons.config.CommonSettings;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.ACT100;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.UserAction;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;

/**
 * Runs the operating system script of a user action and checks its exit code: a failing critical
 * action stops the work, a failing non-critical one is only reported.
 */
final class ScriptRunner
{
  private static final Language lang = Language.getInstance();

  private ScriptRunner()
  {
  }

  /**
   * Runs a global action (one for the whole run), in an empty environment, writing its output in
   * the global log folder.
   *
   * @param logger   to use for logging
   * @param before   true for the action run before the jobs, false for the one run after them
   * @param settings settings of the run
   * @param command  the command line running the script
   * @throws CommonException when a critical action fails
   */
  static void runScript(final UpgLogger logger, final boolean before, final CommonSettings<?, ?, ?> settings,
                        final List<String> command) throws CommonException
  {
    final UserAction action = before ? settings.getBeforeAction() : settings.getAfterAction();
    final String outputFile = Paths.get(settings.getGlobalLogsDir(),
        before ? "before_action.log" : "after_action.log").toString();
    run(logger, action, ExecutionEnv.getEmptyEnv(), command, outputFile);
  }

  /**
   * Runs the action of a database: the one run before the job in the environment of the source
   * home, the one run after it in the environment of the target home, and their reverts (run when
   * the job is restored to the source home) in the environment of the source home. Its output goes
   * in the log folder of the database.
   *
   * @param logger  to use for logging
   * @param before  true for the before action, false for the after action
   * @param config  configuration of the database
   * @param command the command line running the script
   * @param revert  true to run the revert action of the moment
   * @throws CommonException when a critical action fails
   */
  static void runScript(final UpgLogger logger, final boolean before, final CommonConfig config,
                        final List<String> command, final boolean revert) throws CommonException
  {
    final UserAction action;
    if (before) {
      action = revert ? config.getRevertBeforeAction() : config.getBeforeAction();
    } else {
      action = revert ? config.getRevertAfterAction() : config.getAfterAction();
    }
    final ExecutionEnv env = (before || revert) ? ExecutionEnv.getSourceEnv(config) : ExecutionEnv.getTargetEnv(config);
    final String outputFile = Paths.get(config.getLogDir(), (revert ? "revert_" : "")
        + (before ? "before_action.log" : "after_action.log")).toString();
    run(logger, action, env, command, outputFile);
  }

  private static void run(final UpgLogger logger, final UserAction action, final ExecutionEnv env,
                          final List<String> command, final String outputFile) throws CommonException
  {
    logger.info(lang.entxt("START"));
    logger.info(lang.entxt("LOG_ONE_VALUE", String.join(" ", command)));
    final List<String> runCommand = new ArrayList<>(command);
    runCommand.set(0, resolveProgram(command.get(0)));
    final ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
    final ExecuteProcess.ProcessResult result = executeProcess.doCmds(runCommand, null, outputFile, false);
    logger.info(result.getLoggedOutput());
    if (!result.wasSuccessful()) {
      if (action.isCritical()) {
        throw new ACT100(action);
      }
      logger.warn(lang.entxt("LOG_ONE_VALUE", new ACT100(action).getMessage()));
    }
    logger.info(lang.entxt("END"));
  }

  /**
   * The processes are started from a file path: a bare program name (sh, cmd, ...) is looked up in
   * the folders of the PATH.
   *
   * @param program a program name or path
   * @return the path of the program found, the name itself otherwise
   */
  private static String resolveProgram(final String program)
  {
    if (program.contains(File.separator) || new File(program).isFile()) {
      return program;
    }
    final String path = System.getenv("PATH");
    if (path == null) {
      return program;
    }
    final List<String> names = new ArrayList<>();
    names.add(program);
    if (Constants.IS_WINDOWS) {
      for (String ext : Arrays.asList(".exe", ".cmd", ".bat")) {
        names.add(program + ext);
      }
    }
    for (String dir : path.split(File.pathSeparator)) {
      for (String name : names) {
        final File candidate = new File(dir, name);
        if (candidate.isFile() && candidate.canExecute()) {
          return candidate.getAbsolutePath();
        }
      }
    }
    return program;
  }
}
