/*
 * Static helpers for the STAT framework of an upgrade job: they take a named database snapshot by
 * running a PL/SQL block on the target, make a caller wait until that snapshot has finished, run
 * SQL text or script files on the target, drop the STAT tables, and map a target version to a
 * CATPROC end phase. takeSnapshot and snapshotLock work together only through the job's cache.
 * takeSnapshot puts snapshot_in_progress there before its query and removes it in a finally block.
 * snapshotLock waits for that key to appear and then to go away. Each SQL helper opens its own
 * ExecuteSql against the target configuration.
 */
package oracle.upgrade.autoupgrade.upgStat;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import oracle.commons.context.Version;
import oracle.commonx.io.ResourceFinder;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.jobManager.aloop.TimerEvent;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.messaging.MessageBroker;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Utilities for STAT Framework
 */
public class StatUtils {

    static final Language lang = Language.getInstance();

    public static final long DEFAULT_LAST_PROVISIONAL_PHASE = 95;
    public static final long LAST_PHASE_AVAILABLE = 8;
    public static final int TIME_3 = 3;
    public static final int TIME_8 = 8;
    public static final int ERROR = -1;
    public static final String  MARK_START = "--AUTOUPGRADE -AS";
    public static final String  MARK_END = "--AUTOUPGRADE -AE";
    public static final String  TRUE = "true";
    /**
     * Shared timer event whose timer() returns TIME_3, which is 3, and whose run() does nothing.
     */
    public static final TimerEvent TIMER_EVENT = new TimerEvent() {
        @Override public int timer() {
            return TIME_3;
        }

        @Override public void run() {

        }
    };

    /**
     * Wait for Snapshot done.
     * @param job is current job.
     * @param logger is current logger
     */
    public static void snapshotLock(final UpgradeJob job, final UpgLogger logger) {
        logger.info(lang.entxt("START"));

        try {
            // Nothing is waited for when the job has no StatJobCtl in its cache or when that
            // control is ignorable.
            final Optional<StatJobCtl> optional = job.getFromCache(ContextValues.stat_control);
            if ( ! optional.isPresent() ) {
                return;
            }	

            final StatJobCtl statJobCtl = optional.get();
            if ( statJobCtl.isIgnorable() ) {
                return; 
            }
            final int jobId = job.getJobId(); 
            logger.info(lang.entxt("STAT_SNAPSHOT_WAIT", jobId));
            // First phase checks every 10 ms until takeSnapshot has put the marker in the cache.
            // There is no timeout, so the loop ends only when the key appears or the thread is
            // interrupted.
            while (! job.getFromCache(ContextValues.snapshot_in_progress).isPresent()) {
                TimeUnit.MILLISECONDS.sleep(10);
            }
            logger.info(lang.entxt("STAT_SNAPSHOT_IN_PROGRESS", jobId));

            // Second phase checks once a second until the marker is removed, which happens in the
            // finally block of takeSnapshot.
            while ( job.getFromCache(ContextValues.snapshot_in_progress).isPresent() ) {
                TimeUnit.SECONDS.sleep(1);
            }
            logger.info(lang.entxt("STAT_SNAPSHOT_DONE", jobId));
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; the STOP message below is
            // logged in this case too.
            Thread.currentThread().interrupt();
        }
        logger.info(lang.entxt("STOP"));
    }


    /**
     * Take a Snapshot.
     * @param job is current job.
     * @param logger is current logger
     * @param statSequence is the Phase is executing.
     */
    public static void takeSnapshot(final UpgradeJob job, final UpgLogger logger,
                                final StatSequence statSequence) {
        final MessageBroker broker = MessageBroker.getInstance();
        logger.info(lang.entxt("START"));
        final int jobId = job.getJobId();
        try {
            // Builds an anonymous block from the lines "begin", the create_snapshot call with
            // statSequence's text inside single quotes, " end;" and "/", joined by the platform
            // line separator.
            final String query = String.join(System.lineSeparator(), "begin",
                    " sys.utlupd_pkg.create_snapshot('" + statSequence + "');"," end;", "/");

            // Set before the query so a thread in snapshotLock leaves its first waiting loop while
            // the snapshot is still running.
            broker.saveToCache(ContextValues.snapshot_in_progress, "", job); // In Progress.
            // The string returned by runQuery is ignored; only the side effect of the block
            // matters here.
            runQuery(job, logger, query);
            logger.info(lang.entxt("STAT_QUERY_SNAPSHOT_ID", statSequence, jobId));

        } catch (NumberFormatException numberFormatException) {
            logger.warn(lang.entxt("STAT_QUERY_SNAPSHOT_ERROR", statSequence, jobId));
            return;
        } finally {
            // Runs on every path, including the early return above and any unchecked exception, so
            // a waiter in snapshotLock is always released.
            broker.removeToCache(ContextValues.snapshot_in_progress, job); // Out Progress.
            logger.info(lang.entxt("STOP"));
        }
    }

    
    /**
     * Run query.
     * @param job is current job.
     * @param log is Logger object.
     * @param query SQL query.
     * @return result
     */
    public static String runQuery(final UpgradeJob job, final UpgLogger log, final String query) {
        log.info(lang.entxt("START"));
        // The target configuration is found from the job's Oracle SID rather than being passed in
        // by the caller.
        final UpgradeConfig upgradeConfig = UpgradeSettings.getInstance().findConfigFromSID(job.getOracleSid());
        final ExecuteSql executeSql =ExecuteSql.execFromTarget(log, upgradeConfig);
        // Returns whatever simpleQueryNoError gives back for the query text.
        String result = executeSql.simpleQueryNoError(query);
        log.info(lang.entxt("STOP"));
        return result;
    }

    /**
     * Execute Script.
     * @param script to be executed.
     * @param log is the logger object.
     * @param upgradeConfig is the Config object.
     */
    public static void executeScript(final Path script, final UpgLogger log, final UpgradeConfig upgradeConfig) throws SQLException{
        log.info(lang.entxt("START"));
        final ExecuteSql executeSql = ExecuteSql.execFromTarget(log, upgradeConfig);
        // The "@" prefix makes the path run as a script file, and any SQLException is passed to
        // the caller.
        executeSql.quickSQL("@" + script, false);
        log.info(lang.entxt("STOP"));
    }

    /**
     * Get CATPROC END PHASE.
     * @param targetVersion to compare.
     * @return CATPROC END PHASE.
     */
    public static StatCatProcEndPhase getCatprocEndPhase(final String targetVersion) {
        // Checks run from the newest version down, and the first one the target reaches wins. A
        // target below V23 and V21 but at or above V19 yields V19, and anything below V18 falls
        // through to V12.
        if ( UpgradeUtilities.cmpVersions(targetVersion, Version.V23) >= 0) {
              return StatCatProcEndPhase.V23;
            } else {
                if ( UpgradeUtilities.cmpVersions(targetVersion, Version.V21) >= 0) {
                  return StatCatProcEndPhase.V21;
                } else {
                    if ( UpgradeUtilities.cmpVersions(targetVersion, Version.V19) >= 0) {
                        return StatCatProcEndPhase.V19;
                    } else {
                        if ( UpgradeUtilities.cmpVersions(targetVersion, Version.V18) >= 0) {
                            return StatCatProcEndPhase.V18;
                        } else {
                            return StatCatProcEndPhase.V12;
                        }
                    }
                }
            }
        }

    /**
     * Drop the STAT resources by running the drop tables script.
     * @param logger current logger
     * @param upgradeConfig current config object.
     * @param jobId number.
     */
    public static void dropStatResources(final UpgLogger logger, final UpgradeConfig upgradeConfig,
                                         final int jobId) {
        logger.info(lang.entxt("START"));
        // Loads the text of the SQL_UTLUPD_DRTBLS script resource, which is then run as one SQL
        // text.
        final ResourceFinder createTables =
                new ResourceFinder(StatScript.SQL_UTLUPD_DRTBLS.getScriptPath());
        final ExecuteSql executeSql = ExecuteSql.execFromTarget(logger, upgradeConfig);
        final String dropStatsString = createTables.getResourceAsText();
        try {
            // A SQLException is only logged as two warnings, so the caller is never told that the
            // drop failed.
            executeSql.quickSQL(dropStatsString, false);
            logger.info(lang.entxt("STAT_DROP_RESOURCES", jobId));

        } catch (SQLException e) {
            logger.warn(e.getMessage());
            logger.warn(lang.entxt("STAT_RESOURCES_DELETE_ERROR", jobId));
        }
        logger.info(lang.entxt("STOP"));
    }

    
}
