package oracle.upgrade.autoupgrade.dbupgrade;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Optional;

import oracle.commons.boot.ContextMapper;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.commonx.utils.errors.CheckForErrorsStatus;

/**
 * Keeps the PL/SQL warnings setting (plsql_warnings) of a container across the upgrade: the value
 * in force before the upgrade is saved in the job, and put back after it.
 *
 * @param <CONFIG>  configuration type
 * @param <STAGE>   stage type
 * @param <CONTEXT> context type
 * @param <JOB>     job type
 */
public class SetPLSqlWarnings<CONFIG extends CommonConfig, STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>,
        JOB extends CommonJob<STAGE, CONTEXT, JOB>> {

    private static final String QUERY = "select value from sys.v$parameter where name = 'plsql_warnings';";

    private final Language lang = Language.getInstance();
    private final JOB job;
    private final CONFIG config;
    private final String containerName;
    private final UpgLogger logger;
    private final String oraHome;
    private final ExecuteSql executeSql;
    private final CheckForErrors checkForErrors;
    private final CONTEXT contextKey;

    /**
     * @param job            job of the upgrade
     * @param config         configuration of the job
     * @param containerName  container, null for a non-CDB
     * @param logger         logger
     * @param oraHome        home whose tools run the statements
     * @param executeSql     SQL runner
     * @param checkForErrors error checker of the output
     */
    public SetPLSqlWarnings(final JOB job, final CONFIG config, final String containerName, final UpgLogger logger,
                            final String oraHome, final ExecuteSql executeSql, final CheckForErrors checkForErrors) {
        this.job = job;
        this.config = config;
        this.containerName = containerName;
        this.logger = logger;
        this.oraHome = oraHome;
        this.executeSql = executeSql;
        this.checkForErrors = checkForErrors;
        this.contextKey = ContextMapper.getCommonContext(ContextMapper.CommonContext.beforePlSqlValue);
    }

    private String storeName() {
        return containerName != null ? containerName : config.getSid();
    }

    /**
     * Saves the current plsql_warnings value of the container in the job, unless one is saved
     * already (a resumed upgrade keeps the value from before its first run)
     *
     * @throws SQLException if the value cannot be read
     */
    public void saveSqlWarnings() throws SQLException {
        logger.info(lang.entxt("START"));
        if (!job.getFromDB(storeName(), contextKey).isPresent()) {
            final String value = executeSql.simpleQuery(containerName, QUERY).trim();
            job.saveToDB(storeName(), contextKey, value);
            logger.info(lang.entxt("LOG_TWO_VALUES", storeName(), value));
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Puts back the plsql_warnings value saved before the upgrade
     *
     * @return status 0 when the value is in place (or none was saved), else the errors found
     * @throws SQLException if the statement cannot be run
     */
    public CheckForErrorsStatus revertSqlWarnings() throws SQLException {
        logger.info(lang.entxt("START"));
        final Optional<String> saved = job.getFromDB(storeName(), contextKey);
        if (!saved.isPresent() || saved.get().isEmpty()) {
            logger.info(lang.entxt("STOP"));
            return new CheckForErrorsStatus(0);
        }
        final String current = executeSql.simpleQuery(containerName, QUERY).trim();
        if (current.equalsIgnoreCase(saved.get())) {
            logger.info(lang.entxt("STOP"));
            return new CheckForErrorsStatus(0);
        }
        final String statement = "alter system set plsql_warnings='" + saved.get().replace("'", "''")
                + "' scope=memory;";
        logger.info(lang.entxt("LOG_THREE_VALUES", oraHome, storeName(), statement));
        final String buffer = executeSql.doSqlCmds(Collections.singletonList(statement), containerName, null, true);
        final CheckForErrorsStatus status = checkForErrors.checkBuf(containerName, buffer);
        logger.info(lang.entxt("STOP"));
        return status;
    }
}
