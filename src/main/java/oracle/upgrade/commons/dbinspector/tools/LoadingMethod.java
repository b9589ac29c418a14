package oracle.upgrade.commons.dbinspector.tools;

import java.sql.SQLException;
import java.util.concurrent.ExecutionException;

import oracle.commons.utils.errors.CommonException;

/**
 * One step of loading the steady data of a database, run and timed by {@link SteadyData}.
 */
@FunctionalInterface
interface LoadingMethod {

    /**
     * Load one part of the steady data.
     *
     * @throws SQLException         if a query fails
     * @throws CommonException      if the data cannot be read
     * @throws ExecutionException   if a task that reads the data fails
     * @throws InterruptedException if the load was interrupted
     */
    void run() throws SQLException, CommonException, ExecutionException, InterruptedException;
}
