package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradePercentage;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Base of the threads that follow the progress of an upgrade driver (catctl.pl or datapatch) of
 * one container while it runs: the subclass reads the progress from the database and the logs,
 * the base runs it in its own thread, sleeps between the readings and stops it.
 */
public abstract class AbstractRunMonitor extends BackBone {

    protected final String BEGINMSG = lang.entxt("BEGIN");
    protected final String ENDMSG = lang.entxt("END");
    protected final UpgLogger logger;
    protected final UpgradeConfig upgCfg;
    protected final String containerName;
    protected final String dbNamDsp;
    protected final File autoUpgradeLogFile;
    protected final Database database;
    protected final ExecuteSql executeSql;
    protected final CatctlMonUtils catctlMonUtils;
    protected final ArrayList<Boolean> progressAry = new ArrayList<>();
    protected volatile boolean execute = true;
    private final Thread monitorThread;
    private volatile int finalStatus = 0;

    /**
     * @param upgCfg             configuration of the job
     * @param catctlLogFile      the log the driver output goes to
     * @param resumeFile         file marking that the upgrade made progress and can be resumed
     * @param logger             logger
     * @param containerName      container upgraded, null for a non-CDB
     * @param maxNoOfPhases      number of phases (or files for datapatch) of the driver
     * @param todaysDate         start of this upgrade run
     * @param tableBuilder       table of the progress of the containers
     * @param upgradePercentages progress of the containers of the database
     * @param percentagesTable   progress of the containers, by database
     * @param jobId              job id
     */
    protected AbstractRunMonitor(final UpgradeConfig upgCfg, final String catctlLogFile, final File resumeFile,
                                 final UpgLogger logger, final String containerName, final long maxNoOfPhases,
                                 final Date todaysDate, final TableBuilder<UpgradePercentage> tableBuilder,
                                 final List<UpgradePercentage> upgradePercentages,
                                 final ConcurrentHashMap<String, List<UpgradePercentage>> percentagesTable,
                                 final int jobId) {
        super(jobId);
        this.logger = logger;
        this.upgCfg = upgCfg;
        this.containerName = containerName;
        this.dbNamDsp = containerName != null ? upgCfg.getDbName() + "-" + containerName : upgCfg.getDbName();
        this.autoUpgradeLogFile = new File(catctlLogFile);
        final DatapatchRu datapatchRu = new DatapatchRu(upgCfg, logger, getJob().getStage());
        this.database = datapatchRu.getDatabase();
        this.executeSql = datapatchRu.getExecuteSql();
        this.catctlMonUtils = new CatctlMonUtils(upgCfg, resumeFile, logger, containerName, maxNoOfPhases,
                todaysDate, executeSql, tableBuilder, upgradePercentages, percentagesTable, jobId);
        final String conName = containerName != null ? containerName : upgCfg.getSID();
        this.monitorThread = new Thread(this::runMonitor, "catctl_monitor_" + conName);
        this.monitorThread.setDaemon(true);
    }

    /**
     * @return the duration timer, in milliseconds, of the progress watch
     */
    protected abstract long setDurationTimer();

    /**
     * @return the time between two readings of the progress, in milliseconds
     */
    protected abstract long setWakeupTimer();

    /**
     * Follows the driver until it is stopped
     *
     * @return the time spent
     */
    protected abstract long monitor();

    /**
     * Follows the progress until the duration timer is used up
     *
     * @return the time spent
     */
    protected abstract long progress();

    /**
     * Follows a driver that runs longer than the duration timer, watching whether it still works
     *
     * @return the time spent
     */
    protected abstract long hungProgress();

    private void runMonitor() {
        logger.info(lang.entxt("START"));
        try {
            monitor();
        } catch (RuntimeException e) {
            logger.warn(e.getMessage(), e);
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Starts the monitor thread
     */
    public void start() {
        monitorThread.start();
    }

    /**
     * @return the monitor thread
     */
    public Thread getCatctlThreadMonitorId() {
        return monitorThread;
    }

    /**
     * Stops the monitor thread and shows the final progress of the container
     *
     * @param status 0 when the driver ended with success, else its error code
     */
    public void stopExecuting(final int status) {
        logger.info(lang.entxt("START"));
        finalStatus = status;
        execute = false;
        monitorThread.interrupt();
        try {
            monitorThread.join(TimeUnit.SECONDS.toMillis(30));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        catctlMonUtils.displayCompletionPercentage(finalStatus == 0 ? 1.0 : 0.0, "COMPLETION_PERCENTAGE",
                finalStatus);
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Sleeps for the time given, waking up at the step given to see whether the monitor was stopped
     *
     * @param sleepMillis time to sleep
     * @param stepMillis  longest single sleep
     * @return the time slept
     */
    protected long sleepTime(final long sleepMillis, final long stepMillis) {
        long slept = 0L;
        try {
            while (execute && slept < sleepMillis) {
                final long step = Math.min(stepMillis, sleepMillis - slept);
                TimeUnit.MILLISECONDS.sleep(step);
                slept += step;
            }
        } catch (InterruptedException e) {
            // stopExecuting interrupts the sleep; the flag tells the loops to end
            execute = false;
        }
        return slept;
    }
}
