package oracle.upgrade.autoupgrade.dbupgrade;

import java.sql.SQLException;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.commonx.utils.errors.CheckForErrorsStatus;

/**
 * Recompiles the invalid objects of a container with the home's recompilation script (utlrp.sql,
 * or utlprpom.sql from release 23 on), reporting its progress while it runs.
 *
 * @param <CONFIG>  configuration type
 * @param <STAGE>   stage type
 * @param <CONTEXT> context type
 * @param <JOB>     job type
 */
public class CallCompile<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> {

    /**
     * Seconds between two readings of the recompilation progress
     */
    private static final long PROGRESS_SECONDS = 60L;

    private final Language lang = Language.getInstance();
    private final JOB job;
    private final CONFIG config;
    private final STAGE stage;
    private final String conName;
    private final ExecuteSql sql;
    private final UpgLogger logger;

    /**
     * @param job     job
     * @param config  configuration of the job
     * @param stage   stage running the recompilation
     * @param conName container
     * @param sql     SQL runner of the home of the database
     * @param logger  logger
     */
    public CallCompile(final JOB job, final CONFIG config, final STAGE stage, final String conName,
                       final ExecuteSql sql, final UpgLogger logger) {
        this.job = job;
        this.config = config;
        this.stage = stage;
        this.conName = conName;
        this.sql = sql;
        this.logger = logger;
    }

    /**
     * Runs the recompilation
     *
     * @return 0 on success, 1 when the script reported errors
     * @throws SQLException if the script cannot be run
     */
    public int doCompilations() throws SQLException {
        logger.info(lang.entxt("START"));
        final boolean isLowerThan23 = Utilities.cmpVersions(config.getTargetVersion(), Version.V23) == -1;
        final String script = isLowerThan23 ? "@?/rdbms/admin/utlrp.sql" : "@?/rdbms/admin/utlprpom.sql";
        logger.info(lang.entxt("LOG_THREE_VALUES", stage, conName, script));

        final ScheduledExecutorService progressService = Executors.newSingleThreadScheduledExecutor(r -> {
            final Thread thread = new Thread(r, "compile_monitor_" + conName);
            thread.setDaemon(true);
            return thread;
        });
        final String buffer;
        try {
            progressService.scheduleWithFixedDelay(new CheckProgressCompile<>(job, sql, conName, logger),
                    PROGRESS_SECONDS, PROGRESS_SECONDS, TimeUnit.SECONDS);
            buffer = sql.doSqlCmds(Collections.singletonList(script), conName, null, true);
        } finally {
            progressService.shutdownNow();
        }

        final CheckForErrors checkForErrors = new CheckForErrors(sql.getEnv().getOracleHome(), config.getSid(),
                logger, config.getIgnoreErrorsAry(), job);
        final CheckForErrorsStatus status = checkForErrors.checkBuf(conName, buffer);
        if (status.getStatus() != 0) {
            logger.error(lang.entxt("SQLPLUS_BUF") + buffer, lang.txt("SQLPLUS_BUF") + buffer);
        } else {
            logger.info(lang.entxt("SQLPLUS_BUF") + buffer);
        }
        logger.info(lang.entxt("STOP"));
        return status.getStatus() != 0 ? 1 : 0;
    }
}
