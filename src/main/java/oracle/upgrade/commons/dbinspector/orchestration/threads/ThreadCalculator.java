/*
 * Base for thread-count calculators: a subclass works out a wanted parallel count in
 * getThreadCount and passes it to calParaThreadNUmber, which trims it to the database processes
 * still free. Both queries, the processes parameter and the current process count, go through the
 * ExecuteSql built in the constructor for the given stage. If the current count cannot be read,
 * the requested number is returned unchanged. Otherwise a margin of 5 or 3 processes is held back,
 * and the result is never below 1.
 */
package oracle.upgrade.commons.dbinspector.orchestration.threads;

import java.sql.SQLException;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.COM110;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.commons.dbinspector.tools.ReleaseConstants;

public abstract class ThreadCalculator<STAGE extends Enum<STAGE>> {
    private final Language lang = Language.getInstance();

    protected final CommonConfig config;

    private final UpgLogger logger;

    private final ExecuteSql sql;

    ThreadCalculator(CommonConfig config, UpgLogger logger, STAGE stage) {
        this.config = config;
        this.logger = logger;

        sql = ExecuteSql.smartExec(logger, config, stage);
    }

    public abstract int getThreadCount() throws COM110;

    int calParaThreadNUmber(int threadNumber) throws COM110 {
        // Called outside the try, so a failure to read or parse the processes value propagates as
        // COM110 or a runtime exception instead of falling back.
        int parameterProcesses = findProcessesValue();

        int currentProcesses;
        int processes;
        int buffer;
        try {
            currentProcesses = getProcessNumber();
            processes = parameterProcesses - currentProcesses;
            // A larger margin is kept when more processes are free, e.g. parameter 300 with 150 in
            // use gives 150 free, buffer 5 and room for 145 threads.
            buffer = (processes > 10) ? 5 : 3;
        } catch (Exception e) {
            logger.info(lang.entxt("DBUI_CAL_PARA_1"));
            logger.info(lang.entxt("DBUI_CAL_PARA_2", threadNumber));
            return threadNumber;
        }

        int finalCount;
        if ((processes - buffer) >= threadNumber) {
            finalCount = threadNumber;
        } else {
            // With parameter 100 and 95 in use, 5 free minus buffer 3 leaves 2, so a request for 8
            // drops to 2; with only 2 free the result would be -1, raised to 1.
            int availableProcesses = processes - buffer;
            finalCount = Math.max(availableProcesses, 1);
        }

        logger.info(lang.entxt("DBUI_CAL_PARA_2", finalCount));

        return finalCount;
    }

    private int getProcessNumber() throws SQLException {
        String query = "select count(*) from sys.v$process;";
        // The count is taken in CDB$ROOT and parsed from the single returned string.
        return Integer.parseInt(sql.simpleQuery("CDB$ROOT", query));
    }

    private int findProcessesValue() throws COM110 {
        String query = "SELECT value FROM sys.v$parameter WHERE name = 'processes';";
        String result = sql.simpleQueryNoError(query);
        String parameterProcesses;
        if (result == null) {
            logger.warn(lang.entxt("DBUI_CAL_PARA_3", query));

            // When the parameter query yields null, the default process count for the target
            // release is used instead.
            parameterProcesses = (String) new ReleaseConstants(config.getTargetVersion())
                    .getReleaseConstants().get("C_DEFAULT_PROCESSES");
        } else {
            parameterProcesses = result;
        }

        return Integer.parseInt(parameterProcesses);
    }
}
