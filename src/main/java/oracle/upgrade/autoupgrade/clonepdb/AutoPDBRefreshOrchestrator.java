package oracle.upgrade.autoupgrade.clonepdb;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Keeps the refreshable clones of a job up to date while the job runs: each clone whose db link
 * has a refresh rate is created in manual refresh mode and refreshed from its source by the
 * utility every refresh rate minutes, from the end of its creation until the orchestrator is
 * stopped. The last refresh is the one of the REFRESHPDB stage.
 */
public class AutoPDBRefreshOrchestrator implements Stoppable {

    private final int jobId;
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final Language lang = Language.getInstance();
    private final Map<String, ScheduledFuture<?>> scheduled = new ConcurrentHashMap<>();
    private ScheduledExecutorService scheduler;
    private volatile boolean stopped = false;

    /**
     * @param jobId  job id
     * @param logger job logger
     * @param uc     configuration of the job
     */
    public AutoPDBRefreshOrchestrator(int jobId, UpgLogger logger, UpgradeConfig uc) {
        this.jobId = jobId;
        this.logger = logger;
        this.uc = uc;
    }

    /**
     * @param clonedDB a clone
     * @return true when the utility refreshes the clone
     */
    public static boolean isAutoRefreshed(ClonedDB clonedDB) {
        return clonedDB.getDbLink() != null && clonedDB.getDbLink().hasRefreshRate();
    }

    /**
     * @param clonedDB a clone
     * @return true when the clone is created refreshable
     */
    public static boolean isRefreshable(ClonedDB clonedDB) {
        return clonedDB.getDbLink() != null && !clonedDB.getDbLink().isCloneOnly();
    }

    /**
     * Starts the periodic refresh of a clone just created, when its db link has a refresh rate.
     *
     * @param clonedDB the clone
     */
    public synchronized void register(ClonedDB clonedDB) {
        if (stopped || !isAutoRefreshed(clonedDB) || scheduled.containsKey(clonedDB.getName())) {
            return;
        }
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(
                    UpgradeUtilities.threadPoolFactory("pdb-refresh-" + jobId));
        }
        final long rate = clonedDB.getDbLink().getRefreshRate();
        logger.info(lang.entxt("CLONE_AUTO_REFRESH", clonedDB.getName(), rate, jobId));
        scheduled.put(clonedDB.getName(),
                scheduler.scheduleAtFixedRate(() -> refresh(clonedDB), rate, rate, TimeUnit.MINUTES));
    }

    /**
     * Refreshes a clone once; a failure is logged, the next refresh tries again.
     *
     * @param clonedDB the clone
     */
    void refresh(ClonedDB clonedDB) {
        if (stopped) {
            return;
        }
        final String statement = String.format("alter pluggable database \"%s\" refresh;",
                clonedDB.getName().replace("\"", ""));
        try {
            ExecuteSql.execFromTargetCDB(logger, uc).quickSQL("CDB$ROOT", statement);
            logger.info(lang.entxt("CLONE_AUTO_REFRESH_DONE", clonedDB.getName(), jobId));
        } catch (SQLException e) {
            logger.warn(lang.entxt("CLONE_AUTO_REFRESH_FAILED", clonedDB.getName(), e.getMessage(), jobId));
        }
    }

    @Override
    public synchronized void stopNow() {
        stopped = true;
        scheduled.values().forEach(future -> future.cancel(false));
        scheduled.clear();
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }
}
