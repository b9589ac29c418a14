/*
 * Lazily created singleton that owns the job-update queue, the upgstat log directory and logger,
 * and the StatConsumer that drains the queue. Producers call enqueueJobUpdate.
 * startOrchestratorThread must be called for updates to be consumed, and it does nothing on a
 * follower. stopNow stops the consumer and then the logger.
 */
package oracle.upgrade.autoupgrade.upgStat;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.commons.pojos.UpgradeJob;

public class StatOrchestrator implements Stoppable {
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    /**
     * A LinkedBlockingDeque created without a capacity, so put does not wait for space in normal
     * use.
     */
    private final BlockingQueue<UpgradeJob> blockingQueue = new LinkedBlockingDeque<>();
    private final StatConsumer statConsumer;
    private final Path upgStatDirectory;

    private static StatOrchestrator statOrchestratorInstance = null;


    /**
     * Synchronized so that concurrent first calls create exactly one instance.
     */
    public static synchronized StatOrchestrator getInstance() {
        if (statOrchestratorInstance == null)
            statOrchestratorInstance = new StatOrchestrator();
        return statOrchestratorInstance;
    }

    private StatOrchestrator() {
        UpgradeSettings settings = UpgradeSettings.getInstance();
        // Logs go under the global logs base in cfgtoollogs/upgrade/auto, in a directory named by
        // the UPGSTAT value, and the log file takes the same name plus ".log".
        upgStatDirectory = Paths.get(settings.getGlobalLogsBase(), "cfgtoollogs", "upgrade", "auto", UpgradeDirectory.UPGSTAT.val());
        String logName = UpgradeDirectory.UPGSTAT.val() + ".log";
        logger = new UpgLoggerBuilder(upgStatDirectory.toString()).newAppender(logName).create();
        statConsumer = new StatConsumer(blockingQueue, logger);
    }

    public void enqueueJobUpdate(UpgradeJob job) {
        try {
            // If interrupted while putting, the update is dropped and the thread's interrupt flag
            // is set again.
            blockingQueue.put(job);
        } catch (InterruptedException e) {
            logger.info(lang.entxt("STAT_ORCHESTRATOR_INTERRUPTED"));
            Thread.currentThread().interrupt();
        }
    }

    public void startOrchestratorThread() {
        logger.info(lang.entxt("START"));
        UpgradeSettings settings = UpgradeSettings.getInstance();
        // On a follower no consumer thread is started, so the queue is not drained.
        if (settings.isFollower()) {
            //Followers do not start the statistics consumer
            return;
        }
        Thread t = new Thread(statConsumer);
        // Daemon, so the consumer thread does not keep the JVM running at exit.
        t.setDaemon(true);
        t.setName("StatUpg");
        t.start();
        logger.info(lang.entxt("STAT_CONSUMER_INITIATED"));
        logger.info(lang.entxt("STOP"));
    }

    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        statConsumer.stopNow();
        logger.info(lang.entxt("STAT_ORCHESTRATOR_STOPPED"));
        logger.info(lang.entxt("STOP"));
        // The logger is stopped last, after the stop messages are written.
        logger.stopLogger();
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public Path getUpgStatDirectory() {
        return upgStatDirectory;
    }
}
