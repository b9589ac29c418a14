/*
 * Runs one SQL query by starting a login SQL process through ExecuteProcess, writing a settings
 * line, a marker prompt and the query to its stdin, then collecting its trimmed, non-blank stdout
 * lines. After the process ends, filterResult keeps only the lines after the marker, and the first
 * line matching the common-errors pattern sets error, errorPrefix and errorNumber. The getters
 * report these fields and only mean something once run has returned. stopNow, which run always
 * calls in its finally block, destroys the process and interrupts the Windows stdout reader
 * thread.
 */
package oracle.commonx.sql;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.errors.ErrConstants;
import oracle.commonx.io.CoreReader;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.processes.Stoppable;

public class SQLClient implements Runnable, Stoppable {

    private final Language lang = Language.getInstance();

    /**
     * Group 3 of a match becomes errorPrefix and group 4 the parsed errorNumber; sanitizeError
     * builds its short message from groups 4 and 5.
     */
    private final Pattern COMMON_ERRORS = ErrConstants.EXECUTESQL_COMMON_ERRORS.getRegex();

    /**
     * Raw trimmed, non-blank stdout lines in read order, including any login output printed before
     * the marker.
     */
    private final List<String> result = new ArrayList<>();

    private final String conName;

    private final CommonConfig config;

    private final ExecutionEnv env;

    private final String query;

    private final String conNameLog;

    /**
     * serveroutput adds "serveroutput on" to the settings line; logError picks error or info
     * logging, and the longer error message that embeds the whole raw output.
     */
    private final boolean serveroutput, logError;

    private final UpgLogger logger;

    private final String iSqlControlId;

    /**
     * Stays an empty list until run finishes filtering, so getResult never returns null.
     */
    private List<String> filteredResult = Collections.emptyList();

    private Process process = null;

    private Thread stdoutWinThread = null;

    /**
     * True only when run reached its last line with error still null.
     */
    private boolean cleanExecution = false;

    /**
     * Null means no failure was recorded. It is set by an IOException, by stopNow finding the
     * process still alive, or by the first error line in the output, and the last of these to run
     * wins.
     */
    private String error = null;

    private String errorPrefix = null;

    private int errorNumber = 0;

    SQLClient(final ExecutionEnv env, final String conName, final CommonConfig config, final String query,
            final boolean serveroutput, final boolean logError, final String iSqlControlId, final UpgLogger logger) {
        this.logger = logger;
        this.env = env;
        this.config = config;
        this.query = query;
        this.serveroutput = serveroutput;
        this.logError = logError;
        this.iSqlControlId = iSqlControlId;
        // Keep the container name only when running against the target CDB or a CDB configuration
        if (env.getSelectDB() == ExecutionEnv.SelectDB.TARGET_CDB || config.isCdb()) {
            this.conName = conName;
        } else {
            this.conName = null;
        }
        // Set the name in case of exception
        this.conNameLog = (config.isCdb()) && !config.isContainerRoot(conName) ? conName : env.getOracleSid();
    }

    @Override
    public void run() {
        final ExecuteProcess sql = new ExecuteProcess(env, logger, iSqlControlId);
        final String style = createStyle();
        try {
            this.process = sql.startSilentSqlProcessWithLogin(config, conName);
            // The try-with-resources closes stdin right after the query, so the process has all
            // its input and end of input before stdout is read.
            try (final PrintWriter pwStdin = new PrintWriter(process.getOutputStream());) {
                logger.debug(iSqlControlId + style);
                pwStdin.println(style);
                // The prompt echoes the marker as its own line, so filterResult can discard
                // everything printed before it, such as login output.
                logger.debug(iSqlControlId + "prompt " + SQLUtils.outputMarker);
                pwStdin.println("prompt " + SQLUtils.outputMarker);
                logger.info(iSqlControlId + lang.entxt("ES_EXECUTING_SQL", query, env.getOracleSid(), conName));
                pwStdin.println(query);
            }
            try (BufferedReader br = createReader();) {
                String line;
                logger.debug(iSqlControlId + lang.entxt("ES_READING_STDOUT"));
                // On Windows this reads text already buffered by createReader; elsewhere it blocks
                // on the live stdout until the process closes it.
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (!line.equals("")) {
                        logger.debug(iSqlControlId + "Reading line [" + line + "]");
                        result.add(line);
                    }
                }
                logger.debug(iSqlControlId + lang.entxt("ES_WAITING"));
                // Waits for exit only after stdout is fully drained.
                process.waitFor();
            }
        } catch (final IOException e) {
            final String msgeng, msgloc;
            if (logError) {
                msgeng = iSqlControlId + lang.entxt("SQLCLIENT.IOEXCEPTION", conNameLog, query);
                msgloc = lang.txt("SQLCLIENT.IOEXCEPTION", conNameLog, query);
                logger.error(msgeng, e, msgloc);
            } else {
                logger.info(iSqlControlId + lang.entxt("SQLCLIENT.IOEXCEPTION_INFO", conNameLog, query));
            }
            // Unlike the CommonException branch, this branch records error even when logError is
            // false.
            error = lang.entxt("SQLCLIENT.IOEXCEPTION", conNameLog, query);
        } catch (final CommonException e) {
            if (logError) {
                logger.error(iSqlControlId + e.getMessage());
            } else {
                logger.info(iSqlControlId + e.getMessage());
            }
        } catch (final InterruptedException e) {
            final String msgeng, msgloc;
            if (logError) {
                msgeng = iSqlControlId + lang.entxt("SQLCLIENT.INTERRUPTEDEXCEPTION", conNameLog, query);
                msgloc = lang.txt("SQLCLIENT.INTERRUPTEDEXCEPTION", conNameLog, query);
                logger.warn(msgeng, e, msgloc);
            } else {
                logger.info(iSqlControlId + lang.entxt("SQLCLIENT.INTERRUPTEDEXCEPTION_INFO", conNameLog, query));
            }
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        } finally {
            // After a normal exit the process is no longer alive, so stopNow keeps error
            // unchanged. After an interrupt or failure mid-read, it records the aborting message
            // instead.
            stopNow();
        }
        // Runs after the finally block, so any partial output read before an exception is still
        // filtered and scanned.
        filteredResult = filterResult(result, query);
        for (final String line : filteredResult) {
            final Matcher matcher = COMMON_ERRORS.matcher(line);
            // find() accepts the pattern anywhere in the line, and the break means only the first
            // matching line sets the error fields.
            if (matcher.find()) {
                if (logError) {
                    error = lang.entxt("SQLCLIENT.SQLEXCEPTION", query, Utilities.list2text(result), conNameLog);
                } else {
                    error = lang.entxt("SQLCLIENT.SQLEXCEPTION_NO_ORA", query, conNameLog, sanitizeError(line));
                }
                errorPrefix = matcher.group(3);
                // If group 4 did not match, errorNumber stays 0.
                errorNumber = (matcher.group(4) != null)? Integer.parseInt(matcher.group(4)) : 0;
                logger.info(iSqlControlId + error);
                break;
            }
        }
        cleanExecution = error == null;
    }

    @SuppressWarnings("resource")
    private BufferedReader createReader() throws InterruptedException {
        if (Constants.IS_WINDOWS) {
            final StringBuffer stdoutBuffer = new StringBuffer();
            this.stdoutWinThread = CoreReader.startAsynchronousReadThread(process.getInputStream(), stdoutBuffer, null,
                    logger, Collections.emptyList());
            stdoutWinThread.join();
            return new BufferedReader(new StringReader(stdoutBuffer.toString()));
        }
        final InputStream stdout = process.getInputStream();
        return new BufferedReader(new InputStreamReader(stdout));
    }

    /**
     * Example: with serveroutput false this returns "set wrap off echo off heading off pagesize 0
     * linesize 12000 feedback off verify off long 12000;". With serveroutput true, " serveroutput
     * on" goes before the semicolon.
     */
    private String createStyle() {
        final String defaultStyle = SQLUtils.SQL_SETTINGS_ECHO_OFF + SQLUtils.SQL_SETTINGS_FEEDBACK_OFF
                + " verify off long 12000";
        if (!serveroutput) {
            return defaultStyle + ';';
        }
        final String serverOutputOn = " serveroutput on";
        return defaultStyle + serverOutputOn + ';';
    }

    List<String> getResult() {
        return filteredResult;
    }

    boolean wasExecutionFine() {
        return cleanExecution;
    }

    public String getError() {
        return error;
    }

    /**
     * Uses matches(), so only a line the pattern covers entirely is shortened to "[" + group 4 +
     * "]" + group 5. A line that merely contains a match, as run's find() accepts, is returned
     * unchanged.
     */
    private String sanitizeError(final String lineWithError) {
        final Matcher m = COMMON_ERRORS.matcher(lineWithError);
        if (m.matches()) {
            return '[' + m.group(4) + ']' + m.group(5);
        }
        return lineWithError;
    }

    /**
     * Example: for [Connected., marker, 42], two lines are counted through the marker, so startIdx
     * is 2 and [42] is returned. With no marker, or with a line starting with the login error code
     * before it, the whole list is returned. The sublist is a view of result.
     */
    private List<String> filterResult(final List<String> originalResult, final String sqlCommands) {
        final Language lang = Language.getInstance();
        logger.debug(iSqlControlId + lang.entxt("SQLCLIENT.ORIGINAL_RESULT", sqlCommands, originalResult.toString()));
        // The marker must be the entire trimmed line to count.
        final Pattern ignorePattern = Pattern.compile("^" + SQLUtils.outputMarker + "$");
        final Pattern loginError = Pattern.compile("^ORA-(01017):");
        int startIdx = 0;
        boolean matchFound = false;
        for (final String line : originalResult) {
            if (loginError.matcher(line).find()) {
                break;// stop at a login failure, the whole output is returned
            }
            startIdx++;
            logger.debug(iSqlControlId + lang.entxt("SQLCLIENT.RESULT_FILTER", line));
            if (ignorePattern.matcher(line).find()) {
                matchFound = true;
                break;
            }
        }
        if (!matchFound) {
            return originalResult;
        }
        final List<String> returnedOutput = originalResult.subList(startIdx, originalResult.size());
        logger.debug(iSqlControlId + lang.entxt("SQLCLIENT.RETURNED_RESULT", returnedOutput));
        return returnedOutput;
    }

    public String getErrorPrefix() {
        return errorPrefix;
    }

    public int getErrorNumber() {
        return errorNumber;
    }

    @Override
    public void stopNow() {
        if (process != null) {
            if (process.isAlive()) {
                this.error = iSqlControlId + lang.entxt("SQLCLIENT.QUICKSQL.ABORTING");
            }
            process.destroy();
        }
        if (stdoutWinThread != null && stdoutWinThread.isAlive()) {
            stdoutWinThread.interrupt();
        }
    }
}
