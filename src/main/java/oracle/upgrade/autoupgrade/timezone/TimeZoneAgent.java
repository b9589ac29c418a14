/*
 * Runs a list of SQL scripts against one target through a single SQL process, one after another. A
 * background reader thread copies the process output into a per-target log and scans each line for
 * a completion marker or an error. After sending each script, the calling thread writes a prompt
 * that echoes the marker with the script name, then polls until the reader reports that name. The
 * two threads share lastScript and the explode flag. Whether the run succeeded is stored in the
 * job context under TZ_UPG_ plus the target.
 */
package oracle.upgrade.autoupgrade.timezone;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.errors.ErrConstants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;

public class TimeZoneAgent<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>,
        JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonBackBone<STAGE, CONTEXT, JOB> {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    /**
     * Written by the reader thread and read by the waiting thread, hence volatile. It starts as
     * "N/A" so no script name matches before the first marker arrives.
     */
    private volatile String lastScript = "N/A";
    private final String SCRIPT_PROCESSING = "DONE_PROCESSING_SCRIPT";
    /**
     * Matches a line that ends in DONE_PROCESSING_SCRIPT[name], allowing trailing whitespace;
     * group 1 is the name, e.g. "DONE_PROCESSING_SCRIPT[a.sql]" gives "a.sql".
     */
    private final Pattern SCRIPT_PROCESSING_PATTERN = Pattern.compile(".*" + SCRIPT_PROCESSING + "\\[(.*)]\\s*$");
    private final Pattern SQL_ERRORS = ErrConstants.SQL_ERRORS.getRegex();
    private final Pattern IGNORE_ERRORS = ErrConstants.IGNORE_ERRORS.getRegex();

    private final String target;
    private final String logName;
    private final CONFIG config;
    private final STAGE stage;
    private final List<String> sqlFiles;

    /**
     * Set by the reader thread on a non-ignorable SQL error or a read failure. It is checked after
     * each script and inside the wait loop.
     */
    private final AtomicBoolean explode = new AtomicBoolean(false);

    public TimeZoneAgent(JOB job, CONFIG config, STAGE stage, String target,
                         String timeZoneLogsBase,
                         List<String> sqlFiles,
                         UpgLogger logger) {

        super(job, logger);

        this.sqlFiles = sqlFiles;

        this.stage = stage;
        this.logger = logger;
        this.target = target;
        this.config = config;
        // The log name combines the source version without dots and the lower-cased target with $
        // replaced. For example, version "19.0.0" and target "CDB$ROOT" give
        // "1900_cdb_root_tz_upg.log".
        String prefix = config.getSourceVersion().replace(".", "");
        String targetFile = prefix + "_" + target.replace("$", "_").toLowerCase();
        logName = timeZoneLogsBase + File.separator + targetFile + "_tz_upg.log";
    }

    public void executeUpgrade() throws Exception{
        logger.infoBoth("TZ_PROCESSING", target);
        String errCode = "0";
        try {

            ExecuteSql execSql = ExecuteSql.smartExec(logger, config, stage);

            ExecuteProcess sql = new ExecuteProcess(execSql.getEnv(), logger);
            Process process = sql.startNonSilentSqlProcessWithLogin(config, target);
            File logNameFile = new File(logName);
            // If the file cannot be created here, only a warning is logged; the reader's writer
            // opens it with CREATE in any case.
            if(!logNameFile.exists()) {
                if (!logNameFile.createNewFile()) {
                    logger.warnBoth("TZ_ERR_C", logName);
                }
            }

            String threadName = "tz-async-r-" + target;
            // The reader starts before any script is sent, so the process output is consumed and
            // logged from the first line.
            stdoutReader(process, logName, logger, threadName);

            /*********************************************************
             * SQL Exec
             * *******************************************************/

            int i = 0;
            for (String sqlScript : sqlFiles) {
                // keepProcessOpen is false only for the last script; with three scripts, i = 0 and
                // 1 give true and i = 2 gives false.
                boolean keepProcessOpen = i++ != sqlFiles.size() - 1;
                logger.debug(lang.entxt("TZ_EXEC", sqlScript, target));
                logger.info(lang.entxt("EXECUTING_SCRIPT", sqlScript, target));
                execSql.executeSqlScript(process, target, sqlScript, keepProcessOpen );
                // Blocks until the reader has seen this script's marker or explode is set, so
                // scripts never overlap in the shared process.
                waitForScriptToEnd(process.getOutputStream(), sqlScript, target, logName);
                logger.debug(lang.entxt("TZ_COMPLETE", sqlScript, target));
                logger.infoBoth("COMPLETE_SCRIPT", sqlScript, target);

                logger.info(lang.entxt("TZ_ERR_SEARCH", sqlScript, target));
                // A non-ignorable error seen while this script ran aborts the loop, and the
                // remaining scripts are not sent.
                if (explode.get()) {
                    throw new SQLException(lang.entxt("TZ_ERR_DURING_TZ_UPGR"));
                }
            }

            // Process.exitValue throws IllegalThreadStateException if the process is still
            // running; any such exception reaches the catch below like any other failure.
            logger.info(lang.entxt("TZ_EXIT_VAL", process.exitValue(), target));

        } catch (Exception e) {
            // Every failure is logged, marked as code "1" and rethrown. The finally block then
            // records "0" or "1" for the target whether or not an exception occurred.
            logger.error(lang.entxt("TZ_UPG_EXEC_FAIL", target, logName), e);
            errCode = "1";
            throw e;
        }finally {
            String TZ_UPG_TARGET = "TZ_UPG_" + target;
            addJobContext(TZ_UPG_TARGET,errCode);
        }
    }

    /**
     * The loop flag is local to this reader, while explode and lastScript are shared with the
     * waiting thread. The patterns accept an optional leading dot before the ORA code.
     */
    private void stdoutReader(Process process, String actionLog, UpgLogger logger, String threadName) {
        Language lang = Language.getInstance();
        Pattern disconnected = Pattern.compile("^\\.?ORA-03114: not connected to ORACLE.*");
        Pattern notAvailable = Pattern.compile("^\\.?ORA-01034: ORACLE not available.*");

        AtomicBoolean loop = new AtomicBoolean(true);

        new Thread(() -> {
            Path path = Paths.get(actionLog);
            StandardOpenOption[] options = new StandardOpenOption[]{ StandardOpenOption.CREATE, StandardOpenOption.APPEND};
            try(
                    InputStream stdout = process.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(stdout));
                    BufferedWriter bw = Files.newBufferedWriter(path, StandardCharsets.UTF_8, options)) {

                String line;
                // The flag is checked before each readLine, so a stop takes effect at the next
                // line. End of stream also ends the loop.
                while(loop.get() && (line = br.readLine()) != null ) {
                    // Each line is written and flushed before it is matched, so the log holds the
                    // line that caused a stop.
                    bw.append(line).append(System.lineSeparator()).flush();
                    Matcher disconnectionDetected = disconnected.matcher(line);
                    Matcher notAvailableDetected = notAvailable.matcher(line);
                    Matcher lineLooksLikeError = SQL_ERRORS.matcher(line);
                    Matcher currentScriptRunning = SCRIPT_PROCESSING_PATTERN.matcher(line);

                    // Marker lines only advance lastScript and skip the error checks below.
                    if(currentScriptRunning.find()) {
                        lastScript = currentScriptRunning.group(1);
                        continue;
                    }

                    // A lost connection or an unavailable database logs an error and ends reading
                    // after this line.
                    if(disconnectionDetected.find() || notAvailableDetected.find()) {
                        logger.error(lang.entxt("TZ_WAITING_ERR", actionLog));
                        loop.set(false);
                    }

                    // An error line that also matches IGNORE_ERRORS is only logged as a warning.
                    // Any other error line sets explode and stops reading at once.
                    if(lineLooksLikeError.find()) {
                        Matcher isIgnorableError = IGNORE_ERRORS.matcher(line);
                        if(!isIgnorableError.find()) {
                            explode.set(true);
                            loop.set(false);
                            break;
                        }else{
                            logger.info(lang.entxt("TZ_WARN", line , logName));
                        }
                    }
                }

                // Runs after the loop ends, whether by stop or by end of output.
                process.destroy();

            } catch (IOException e) {
                // A read or write failure is treated like an SQL error, so the waiting thread
                // stops and the run fails.
                logger.warn(lang.entxt("SR_READ_IO_ERR", Utilities.formatTrace(e)));
                explode.set(true);
                loop.set(false);
            }
        }, threadName).start();
    }

    private void waitForScriptToEnd( OutputStream stdin, String scriptName, String target, String logName) throws IOException, InterruptedException {

        // With no input stream there is nothing to write to, so it returns without waiting.
        if(stdin == null)
            return;

        // For sqlsessend.sql no marker handshake is done; a fixed 1.5-second pause is used
        // instead.
        if(scriptName.endsWith("sqlsessend.sql")) {
            TimeUnit.MILLISECONDS.sleep(1500);
            return;
        }

        // The marker is sent as a prompt command after the script. Its echo reaches the reader as
        // a DONE_PROCESSING_SCRIPT[scriptName] line, which sets lastScript to this name.
        String prompt = "prompt " + SCRIPT_PROCESSING + "[" + scriptName + "]" + Constants.NEW_LINE;
        stdin.write(prompt.getBytes());
        stdin.flush();

        LocalDateTime start = LocalDateTime.now();
        // Polls once a second with no overall time limit; only a matching marker or explode ends
        // the wait.
        while(!lastScript.equals(scriptName)) {
            TimeUnit.SECONDS.sleep(1);
            if(explode.get()) {
                break;
            }

            // until counts whole minutes, so "> 5" fires after six minutes. The clock is then
            // reset, so a still-running script logs a message about every six minutes.
            if(start.until(LocalDateTime.now(), ChronoUnit.MINUTES) > 5) {
                start = LocalDateTime.now();
                logger.info(lang.entxt("TZ_M14", scriptName, target, logName));
            }
        }
    }
}
