/*
 * Runs SQL against one database environment, either by driving a child SQL client process or by
 * running a single query on a SQLClient worker thread. The static factories pick an ExecutionEnv
 * and build an instance that keeps that env, its config and a logger for every later call.
 * doSqlCmds starts a logged-in process. executeSql then writes a settings line, a login marker
 * prompt and the caller's commands to the process's stdin, collects its stdout, and filterResult
 * cuts away everything up to the marker. quickSQL and the simpleQuery wrappers run one query on a
 * SQLClient thread, which is tracked in a shared list so stopAllSql can stop running clients from
 * another thread.
 */
package oracle.commonx.sql;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.UtilityOptions;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.io.CoreReader;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;

/**
 * The constructor is protected, so instances come from the static factories or a subclass; env,
 * config and logger are fixed at construction and shared by every call.
 */
public class ExecuteSql
{
  private final UpgLogger logger;
  private final CommonConfig config;
  private final ExecutionEnv env;

  /**
   * Holds each SQLClient from its registration in quickSQL until its removal in that call's
   * finally block. The list is synchronized because several quickSQL calls may run at once while
   * stopAllSql walks it.
   */
  private final List<SQLClient> sqlClients = Collections.synchronizedList(new ArrayList<>());

  // Language
  private static final Language lang = Language.getInstance();

  // Static Constants
  private static final String NEW_LINE = Constants.NEW_LINE;
  private static final String SPACE = " ";
  private static final String EQUAL_MSG = "=";
  /**
   * executeSqlScript writes this to the process's stdin only when the process is not kept open,
   * and then waits for the process to end.
   */
  private static final String EXIT_SQLPLUS = "exit\n";
  
  /**
   * Passed by the quickSQL overloads that take no timeout. quickSQL uses a timed join only for
   * values above zero, so -1 means wait until the client thread finishes.
   */
  private static final long DEFAULT_TIMEOUT                = -1;

  // Private Messages
  private static final String SQL_COMMAND_MSG              = lang.entxt("SQL_COMMAND") + SPACE + lang.entxt("COMMAND");
  private static final String SQL_COMMANDS_MSG             = lang.entxt("SQL_COMMAND") + SPACE + lang.entxt("COMMANDS");
  private static final String SQL_SENDING_CMDS_MSG         = lang.entxt("SENDING") + SPACE + lang.entxt("COMMANDS");
  private static final String SQL_SENDING_CMD_MSG          = lang.entxt("SENDING") + SPACE + lang.entxt("COMMAND") + ": ";
  private static final String SQL_START_SQLPLUS_MSG        = lang.entxt("START") + SPACE + lang.entxt("SQL_COMMAND");
  /**
   * The EN and LOC variants are built from entxt and txt respectively, and doSqlCmds passes them
   * as a pair to logger.error when no process is started.
   */
  private static final String SQL_PROCESS_FAILEDEN         = lang.entxt("CREATE_PROCESS") + SPACE + lang.entxt("SQL_COMMAND") + SPACE + lang.entxt("FAILED");
  private static final String SQL_PROCESS_FAILEDLOC        = lang.txt("CREATE_PROCESS") + SPACE + lang.txt("SQL_COMMAND") + SPACE + lang.txt("FAILED");
  private static final String SQL_EXECUTE_MSG              = lang.entxt("EXECUTING_CMDS") + SPACE + SQL_COMMANDS_MSG;
  private static final String CONTAINER_MSG                = lang.entxt("CONTAINER_NAME") + SPACE + EQUAL_MSG + SPACE;
  private static final String PROCESS_MSG                  = lang.entxt("PROCESS") + SPACE + EQUAL_MSG + SPACE;

  /*
   * Constructor
   */
  protected ExecuteSql(final ExecutionEnv env, final UpgLogger logger,
          final CommonConfig config)
  {
    this.logger = logger;
    this.config = config;
    this.env = env;
  }
  
  /**
   * Maps the selector from the stage's supplier to one of the three factories. Any other selector
   * raises IllegalArgumentException with its name, and a null selector fails in the switch with
   * NullPointerException.
   */
  public static <STAGE extends Enum<STAGE>> ExecuteSql smartExec(final UpgLogger logger, final CommonConfig config, STAGE stage)
  {
    UtilityOptions<?,STAGE,?> options = BootSettings.getOptions();
    ExecutionEnv.SelectDB selectDB = options.getSmartSelectSupplier(config, stage).get();
    
    switch (selectDB)
    {
      case SOURCE:        return execFromSource(logger, config);
      case TARGET:        return execFromTarget(logger, config);
      case TARGET_CDB:    return execFromTargetCDB(logger, config);
      default: throw new IllegalArgumentException(selectDB.name());
    }
  }

  /*
   * Execute from source database.
   */
  public static ExecuteSql execFromSource(final UpgLogger logger, 
          final CommonConfig config)
  {
    return new ExecuteSql(ExecutionEnv.getSourceEnv(config),
            logger, config);
  }

  /*
   * Execute from target database.
   */
  public static ExecuteSql execFromTarget(final UpgLogger logger, 
          final CommonConfig config)
  {
    return new ExecuteSql(ExecutionEnv.getTargetEnv(config),
            logger, config);
  }

  /*
   * Execute from CDB of target
   */
  public static ExecuteSql execFromTargetCDB(final UpgLogger logger, 
          final CommonConfig config)
  {
    return new ExecuteSql(ExecutionEnv.getTargetCDBEnv(config),
            logger, config);
  }

  /*
   * Execute from SelectDB
   */
  public static ExecuteSql execFromSelectDB(final UpgLogger logger, 
          final CommonConfig config, ExecutionEnv.SelectDB selectDB)
  {
    return new ExecuteSql(ExecutionEnv.getEnv(config, selectDB),
            logger, config);
  }
  
  /**
   * configCreator is called once, with the same env the instance then uses, so the config is
   * derived from that env.
   */
  public static ExecuteSql execNoConfig(ExecutionEnv env, 
          final UpgLogger logger, Function<ExecutionEnv,CommonConfig> configCreator)
  {
    return new ExecuteSql(env, logger, configCreator.apply(env));
  }

  /*
   * Execute SQL commands in an already started sqlplus process.
   */
  private String executeSql(final String conName,
                            final Process process,
                            final List<String> sqlCommands,
                            final String fileName, final Boolean isEchoOff,
                            final Boolean isFeedbackOff,
                            final String iSqlControlId) throws SQLException
  {
    // Feeds commands to a process already started and logged in by doSqlCmds, waits for it to end
    // and returns its filtered stdout; a null conName only changes the start message.
    final String containerName = (conName != null) ? conName : lang.entxt("NONE");
    final String processMsg    = (process != null) ? process.toString() : "0";
    final String startMsg      = CONTAINER_MSG + containerName + SPACE + PROCESS_MSG + processMsg;

    // Example: isEchoOff true and isFeedbackOff false give set wrap off echo off heading off
    // pagesize 0 linesize 12000 feedback on; while false and true give set echo on time on timing
    // on feedback off;
    final String settings = (isEchoOff ? "set wrap off echo off heading off pagesize 0 linesize 12000" : "set echo on time on timing on")
            + (isFeedbackOff ? " feedback off" : " feedback on") + ";";

    logger.info(iSqlControlId + lang.entxt("START"));
    logger.info(iSqlControlId + lang.entxt("BEGIN") + startMsg);
    
    String retResult;

    // With no process nothing is sent, and the fileName argument is returned in place of any
    // output.
    if (process == null)
    {
      final String msgeng = iSqlControlId + lang.entxt("INVALID_PROCID");
      final String msgloc = iSqlControlId + lang.txt("INVALID_PROCID");
      logger.info(iSqlControlId + msgeng, msgloc);
      logger.info(iSqlControlId + lang.entxt("END") + startMsg);
      logger.info(iSqlControlId + lang.entxt("STOP"));
      return fileName;
    }

    try
    {
      // Settings, login marker prompt, then the given commands
      final List<String> sqlToRun = new ArrayList<>();
      sqlToRun.add(settings);
      // The marker goes after the settings and before every caller command. filterResult keeps
      // only the text that follows it, so this entry must stay second and its text must match the
      // pattern there.
      sqlToRun.add("prompt AutoUpgrade###login.sql DONE###AutoUpgrade");
      sqlToRun.addAll(sqlCommands);

      logger.info(iSqlControlId + lang.entxt("BEGIN") + SQL_SENDING_CMDS_MSG);
      final OutputStream outputStream = process.getOutputStream();
      final PrintWriter sqlplusPrintWriter = new PrintWriter(outputStream);

      final StringBuffer stdout = new StringBuffer();
      // The reader thread fills stdout while the commands are being written, so output is drained
      // during the writes. The buffer is read only after the join below.
      final Thread stdoutThread = CoreReader.startAsynchronousReadThread(process.getInputStream(), stdout, fileName, logger, Collections.emptyList());

      String msg;

      for (final String sqlStatement : sqlToRun)
      {
        msg = SQL_SENDING_CMD_MSG + sqlStatement;
        logger.info(iSqlControlId + lang.entxt("BEGIN") + msg);

        // Place SQL prompt before executing the SQL
        if (!isEchoOff)
        {
          sqlplusPrintWriter.println("PROMPT " + sqlStatement);
        }

        sqlplusPrintWriter.println(sqlStatement);
        logger.info(iSqlControlId + lang.entxt("END") + msg);
      }

      // Closing the writer flushes it and ends the process's stdin, so the process sees end of
      // input. No exit command is sent on this path. The join and waitFor that follow wait for the
      // reader and for the process.
      sqlplusPrintWriter.close();
      logger.info(iSqlControlId + lang.entxt("END") + SQL_SENDING_CMDS_MSG);
      logger.info(iSqlControlId + lang.entxt("BEGIN") + lang.entxt("RETRIEVING_RESULTS"));
      stdoutThread.join();
      process.waitFor();
      logger.info(iSqlControlId + lang.entxt("END") + lang.entxt("RETRIEVING_RESULTS"));

      logger.info(iSqlControlId + lang.entxt("END") + startMsg);

      // Only the caller's commands, not the settings or the marker, appear in filterResult's debug
      // log next to the raw output.
      retResult = filterResult(stdout, sqlCommands.toString(), iSqlControlId);
    }
    catch (InterruptedException e)
    {
      // reset interrupted status;
      final String msgeng = iSqlControlId + lang.entxt("INTERRUPTED_ERROR");
      final String msgloc = iSqlControlId + lang.txt("INTERRUPTED_ERROR");
      logger.error(msgeng, e, msgloc);
      logger.info(iSqlControlId + lang.entxt("STOP"));
      Thread.currentThread().interrupt();
      // The interruption reaches callers as SQLException with the cause kept, after the flag has
      // been set again. doSqlCmds then destroys the process.
      throw new SQLException(lang.txt("ES_INTERRUPT_EXECEPTION"), e);
    }

    logger.info(iSqlControlId + lang.entxt("STOP"));
    return retResult;
  }

  public void executeSqlScript(final Process process,
                               final String conName,
                               final String sqlScript,
                               final boolean keepProcessOpen)
          throws IOException, InterruptedException
  {
    final String iSqlScript;
    // A missing @ is added and a line end is appended. For example, upg.sql becomes @upg.sql plus
    // NEW_LINE, while @upg.sql only gains the line end.
    if (!sqlScript.startsWith("@"))
    {
      iSqlScript = "@" + sqlScript + NEW_LINE;
    }
    else
    {
      iSqlScript = sqlScript + NEW_LINE;
    }

    final OutputStream stdin = process.getOutputStream();

    sendSqlCmdToSqlPlus(stdin, conName, iSqlScript);

    // With keepProcessOpen true the caller still owns a running process that can take more
    // commands, and nothing here waits for it.
    if (!keepProcessOpen)
    {
      stdin.write(EXIT_SQLPLUS.getBytes());
      stdin.flush();

      process.waitFor();
    }
  }

  /**
   * serverOutput is off for this call. The result is the first returned line, or null when the
   * list is empty.
   */
  public String simpleQuery(final String conName, final String query, boolean logError) throws SQLException
  {
    List<String> queryList = quickSQL(conName, query, DEFAULT_TIMEOUT, false, logError);

    return (queryList != null && queryList.size() > 0) ? queryList.get(0) : null;
  }
  
  public String simpleQuery(final String conName, final String query) throws SQLException
  {
    
    return simpleQuery(conName, query, true);
  }

  public String simpleQuery(final String query) throws SQLException
  {
    return simpleQuery(null, query);
  }
  
  public String simpleQueryNoError(final String conName, final String query)
  {
    return simpleQueryNoError(conName, query, true);
  }

  /**
   * Any SQLException becomes null, so null can mean either no rows or a failed query; logError
   * only controls what quickSQL logs.
   */
  public String simpleQueryNoError(final String conName, final String query, boolean logError)
  {
    try
    {
      return simpleQuery(conName, query, logError);
    }
    catch (SQLException ex)
    {
      return null;
    }
  }

  public String simpleQueryNoError(final String query)
  {
    return simpleQueryNoError(null, query);
  }

  public List<String> quickSQL(final String query) throws SQLException
  {
    return quickSQL(null, query, DEFAULT_TIMEOUT, true, true);
  }

  public List<String> quickSQL(final String query, boolean serverOutput) throws SQLException
  {
    return quickSQL(null, query, DEFAULT_TIMEOUT, serverOutput, true);
  }

  public List<String> quickSQL(final String conName, final String query) throws SQLException
  {
    return quickSQL(conName, query, DEFAULT_TIMEOUT, true, true);
  }

  public List<String> quickSQL(final String conName, final String query, boolean serveroutput) throws SQLException
  {
    return quickSQL(conName, query, DEFAULT_TIMEOUT, serveroutput, true);
  }

  public List<String> quickSQL(final String conName, final String query, long TIMEOUT) throws SQLException
  {
    return quickSQL(conName, query, TIMEOUT, true, true);
  }

  /**
   * Runs one query on its own SQLClient thread and returns its result lines. A null query returns
   * an empty list without starting a thread or logging.
   */
  public List<String> quickSQL(final String conName, final String inQuery,
          long timeout, boolean serverOutput, boolean logError) throws SQLException
  {
    if (inQuery == null)
    {
      return new ArrayList<>();
    }

    // Creating a unique ID for this SQLClient
    final String sqlControlId   = Utilities.genUUID().toUpperCase(Locale.ENGLISH);
    // The bracketed id with its trailing space starts every log line of this call and also goes
    // into the query text below, so one call's work can be traced.
    final String iSqlControlId  = String.format("[%s] ", sqlControlId);
    
    logger.info(iSqlControlId + lang.entxt("START"));
    logger.info(iSqlControlId + "[" + inQuery + "]");

    // Prefix the query with the unique id, unless it runs a script (@)
    final String query;

    if (inQuery.startsWith("@"))
    {
      query = inQuery;
    }
    else
    {
      query = String.format("/* %s */%s", iSqlControlId, inQuery);
    }

    final SQLClient sqlClient = new SQLClient(env, conName, config, query, serverOutput, logError, iSqlControlId, logger);

    final String threadName = "sql-" + iSqlControlId;
    final Thread sqlClientThread = new Thread(sqlClient, threadName);

    // Registered before the thread starts, so stopAllSql can reach the client for the whole run.
    sqlClients.add(sqlClient);

    try
    {
      sqlClientThread.start();

      // Only a positive timeout bounds the wait: 5000 waits at most five seconds, while 0 or -1
      // waits until the thread finishes.
      if (timeout > 0)
      {
        sqlClientThread.join(timeout);
      }
      else
      {
        sqlClientThread.join();
      }

      // A thread still alive here means the timed wait ran out. This is only logged: as a warning
      // when logError is set, otherwise as info for a positive timeout. The finally block then
      // asks the client to stop.
      if (sqlClientThread.isAlive())
      {
        if (logError)
        {
          logger.warn(iSqlControlId + lang.entxt("SQLCLIENT.QUICKSQL.INTERRUPTED", timeout, query, conName),
                  lang.txt("SQLCLIENT.QUICKSQL.INTERRUPTED", timeout, query, conName));
        }
        else if (timeout == -1) 
        {
          logger.warn(iSqlControlId + lang.entxt("SC_QUICK_INTERRUPTED", query, conName),
                  lang.txt("SC_QUICK_INTERRUPTED", query, conName));
        }
        else
        {
          logger.info(iSqlControlId + lang.entxt("SQLCLIENT.QUICKSQL.INTERRUPTED_INFO", timeout, query, conName));
        }
      }
    }
    catch(InterruptedException e)
    {
        if (logError)
        {
          logger.warn(iSqlControlId + lang.entxt("SQLCLIENT.QUICKSQL.JOIN_INTERRUPTED", query, conName),
                  lang.txt("SQLCLIENT.QUICKSQL.JOIN_INTERRUPTED", query, conName));
        }

        // reset interrupted status;
        Thread.currentThread().interrupt();

        throw new SQLException(lang.entxt("SQLCLIENT.QUICKSQL.JOIN_INTERRUPTED", query, conName), e);
    }
    finally
    {
      // stopNow runs on every path, including after a normal finish. The client is then
      // deregistered, so the shared list holds only calls still in progress.
      sqlClient.stopNow();
      sqlClients.remove(sqlClient);
    }

    // Errors are read once the thread has ended or been told to stop. They become a SQLException
    // carrying the client's message, its prefix as the SQL state and its number as the vendor
    // code.
    if (!sqlClient.wasExecutionFine())
    {
      throw new SQLException(sqlClient.getError(), sqlClient.getErrorPrefix(), sqlClient.getErrorNumber());
    }

    logger.info(iSqlControlId + lang.entxt("END"));
    return sqlClient.getResult();
  }

  /*
   * Send (execute) a SQL command to SQLPlus. No output checking done.
   */
  private void sendSqlCmdToSqlPlus(final OutputStream stdin,
          final String conName,
          final String cmd) throws IOException
  {
    // Creating a unique ID for this command
    final String sqlControlId   = Utilities.genUUID().toUpperCase(Locale.ENGLISH);
    final String iSqlControlId  = String.format("[%s] ", sqlControlId);
    
    // The command is logged with the env's SID and container, then written as bytes in the
    // platform default charset; nothing is read back.
    logger.info(iSqlControlId + lang.entxt("ES_EXECUTING_SQL", cmd, env.getOracleSid(), conName));

    stdin.write(cmd.getBytes());
    stdin.flush();
  }

  /*
   * Execute the SQL commands.
   */
  public String doSqlCmds(final List<String> sqlCommands,
                          final String conName,
                          final String fileName,
                          final Boolean isEchoOff)
          throws SQLException
  {
    // isEchoOff also sets feedback, so echo-off runs turn feedback off too.
    return doSqlCmds(sqlCommands, conName, fileName, isEchoOff, isEchoOff);
  }

  public String doSqlCmds(final List<String> sqlCommands,
                          final String conName,
                          final String fileName,
                          final Boolean isEchoOff,
                          final Boolean isFeedbackOff)
          throws SQLException
  {
    // Each call starts a new logged-in process, runs the commands through executeSql and destroys
    // the process afterwards, so nothing in the session carries over between calls.
    final String oracleHome = env.getOracleHome();
    final String oracleSid = env.getOracleSid();

    // Creating a unique ID for this execution
    final String sqlControlId   = Utilities.genUUID().toUpperCase(Locale.ENGLISH);
    final String iSqlControlId  = String.format("[%s] ", sqlControlId);
    
    final ExecuteProcess executeProcess = new ExecuteProcess(env, logger, iSqlControlId);
    final String containerName = (conName != null) ? conName : lang.entxt("NONE");
    final String fileNam = (fileName != null) ? fileName : lang.entxt("NONE");

    // Only the first command appears in the start message, and an empty list shows NONE. isEchoOff
    // must not be null, because toString here and the branch below use it.
    final String startMsg = lang.entxt("ORACLE_HOME") + EQUAL_MSG + oracleHome + SPACE
            + lang.entxt("ORACLE_SID") + EQUAL_MSG + oracleSid + SPACE
            + SQL_COMMAND_MSG + EQUAL_MSG + (sqlCommands.size() > 0 ? sqlCommands.get(0) : lang.entxt("NONE")) + SPACE
            + CONTAINER_MSG + containerName + SPACE
            + lang.entxt("FILENAME") + EQUAL_MSG + fileNam + SPACE
            + lang.entxt("ECHO") + EQUAL_MSG + isEchoOff.toString();

    logger.info(iSqlControlId + lang.entxt("START"));
    logger.info(iSqlControlId + lang.entxt("BEGIN") + startMsg);
    logger.info(iSqlControlId + lang.entxt("BEGIN") + SQL_START_SQLPLUS_MSG);

    // Start SQL Process
    final Process process;
    final String processMsg;

    try
    {
      // Echo off selects the silent login process, which goes with the plain-output settings that
      // executeSql sends.
      if (isEchoOff)
      {
        process = executeProcess.startSilentSqlProcessWithLogin(config, conName);
      }
      else
      {
        process = executeProcess.startNonSilentSqlProcessWithLogin(config, conName);
      }

      // A null process is logged and turned into SQLException, as are IOException and
      // CommonException from starting it, so callers handle one checked exception type.
      if (process == null)
      {
        logger.error(iSqlControlId + SQL_PROCESS_FAILEDEN, SQL_PROCESS_FAILEDLOC);
        throw new SQLException(iSqlControlId + SQL_PROCESS_FAILEDEN);
      }

      processMsg = process.toString();
    }
    catch (IOException | CommonException e)
    {
      logger.error(e.getMessage());
      throw new SQLException(e.getMessage(), e);
    }

    logger.info(iSqlControlId + lang.entxt("END") + SQL_START_SQLPLUS_MSG + SPACE + processMsg);

    logger.info(iSqlControlId + lang.entxt("BEGIN") + SQL_EXECUTE_MSG);
    final String sqlRetBuffer;
    try
    {
      sqlRetBuffer = executeSql(conName, process,
              sqlCommands, fileName, isEchoOff, isFeedbackOff, iSqlControlId);
    }
    catch (SQLException e)
    {
      // On failure the process is destroyed before the exception is rethrown.
      process.destroy();
      throw e;
    }

    logger.info(iSqlControlId + lang.entxt("END") + SQL_EXECUTE_MSG);

    // Exit the logged-in process.
    logger.info(iSqlControlId + lang.entxt("BEGIN") + lang.entxt("EXIT_SQLPROC"));
    // executeSql has already waited for the process to exit; destroy is still called on this
    // success path.
    process.destroy();
    logger.info(iSqlControlId + lang.entxt("END") + lang.entxt("EXIT_SQLPROC"));

    logger.info(iSqlControlId + lang.entxt("END") + startMsg);
    logger.info(iSqlControlId + lang.entxt("STOP"));

    return sqlRetBuffer;
  }

  public ExecutionEnv getEnv()
  {
    return env;
  }

  public void stopAllSql()
  {
    // Asks every client registered at this moment to stop. Each blocked quickSQL call then resumes
    // and throws or returns according to its client's state.
    sqlClients.forEach(SQLClient::stopNow);
  }

  private String filterResult(final StringBuffer buffer, final String sqlCommands, final String iSqlControlId)
  {
    logger.debug(iSqlControlId + lang.entxt("SQLCLIENT.ORIGINAL_RESULT", sqlCommands, buffer.toString()));

    // DOTALL lets .* cross lines, and the leading .* is greedy, so group 1 ends at the last marker
    // line and group 3 is everything after it. Example: banner, NEW_LINE, marker, NEW_LINE, 42,
    // NEW_LINE returns 42 with its line end.
    Pattern ignorePattern = Pattern.compile("(.*(" + NEW_LINE + ")?AutoUpgrade###login.sql DONE###AutoUpgrade" + NEW_LINE + ")(.*)", Pattern.DOTALL);
    // MULTILINE lets ^ match at the start of each line, so a line beginning with this ORA code
    // anywhere in the output counts.
    Pattern loginError = Pattern.compile("^ORA-(01017):", Pattern.MULTILINE);

    Matcher ignoreMatcher = ignorePattern.matcher(buffer);
    Matcher loginMatcher = loginError.matcher(buffer);

    // If the marker is missing or that error line is present, the whole buffer is returned
    // unfiltered, login output included.
    if (ignoreMatcher.find() && !loginMatcher.find())
    {
      // Login.sql is OK and DB logon successful

      String filteredOutput = ignoreMatcher.group(1);
      String actualOutput = ignoreMatcher.group(3);

      logger.debug(iSqlControlId + lang.entxt("SQLCLIENT.RESULT_FILTER", filteredOutput));
      logger.debug(iSqlControlId + lang.entxt("SQLCLIENT.RETURNED_RESULT", actualOutput));
      
      return actualOutput;
    }
    else
    {
      return buffer.toString();
    }
  }

  public CommonConfig getConfig()
  {
    return config;
  }
}
