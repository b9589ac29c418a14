package oracle.commonx.jobManager.monitor;

import java.util.List;
import java.util.Observer;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;

import oracle.commons.boot.BootSettings;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.io.StdUtil;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.security.SetProtection;

/**
 * Top level monitor, abstracts all similarities between all monitors
 * supported by autoupgrade.
 *
 * @see DeployTypeMon
 * @see RestoreMon
 * @see DoNothingMonitor
 */
public abstract class AbstractJobMonitor<STAGE extends Enum<STAGE>, JOB extends CommonJob<STAGE, ?, JOB>>
        implements Observer {

    /**
     * Jobs reporter to be used to derive current progress of the jobs.
     */
    protected final JobsReporter<STAGE, ?, JOB> jobsReporter;

    /**
     * Request queue, application monitors use it to stop / close themselves
     * down, when needed
     */
    protected final BlockingQueue<String> cmdQueue;

    /**
     * Application i18n subsystem accelerator
     */
    protected final Language lang = Language.getInstance();

    /**
     * Logging subsystem front facade
     */
    protected final UpgLogger logger;

    /**
     * Flag specifying whether shutdown sequence is currently in progress.
     */
    protected boolean shutdownInProgress = false;

    /**
     * Initializes instance of job monitor
     *
     * @param jobsReporter reporter to be employed
     * @param cmdQueue shared command queue used by the application
     * @param logger application logger reference
     */
    public AbstractJobMonitor(
            final JobsReporter<STAGE, ?, JOB> jobsReporter,
            final BlockingQueue<String> cmdQueue,
            final UpgLogger logger
    ) {
        this.logger      = logger;
        this.jobsReporter = jobsReporter;
        this.cmdQueue    = cmdQueue;
    }

    /**
     * Inspects state of application and if it is no longer needed to continue
     * running JVM process this method will initiate shutdown.
     *
     * Specifics of this test are specific to each of the supported
     * upgrade modes.
     */
    public abstract void shutdownCheck();

    /**
     * Unconditionally creates checkpoint of current application state, saving
     * progress of current job execution.
     */
    public abstract void createCheckPoint();

    /**
     * Gets current instance of set protection to ensure that system settings are
     * not changed without user consent.
     *
     * @return instance of {@link SetProtection}
     */
    public abstract Optional<SetProtection> getSetProtection();

    /**
     * Stops the Party. No más champán
     */
    final void stopTheParty() {
        logger.info(lang.entxt("START"));

        if (shutdownInProgress) return;
        try {
            logger.info(lang.entxt("JMX_8"));
            cmdQueue.put("exit");
            logger.info(lang.entxt("JMX_9"));
            shutdownInProgress = true;
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
            Thread.currentThread().interrupt();
        }
        logger.info(lang.entxt("JMX_7"));

        for (final Thread thread : Thread.getAllStackTraces().keySet()) {
            boolean threadHasGroup = thread.getThreadGroup() != null;
            if (threadHasGroup) {
                boolean isSystemThread = thread.getThreadGroup().getName()
                        .equalsIgnoreCase("system");
                if (!isSystemThread) {
                    logger.info(lang.entxt("JM_2", thread.getName(),
                            thread.isDaemon()));
                }
            } else {
                logger.info(lang.entxt("JM_2",
                    thread.getName(), thread.isDaemon()));
            }
        }
        logger.info(lang.entxt("END"));
    }

    boolean areTherePendingJobs(final int pendingWork, final boolean checkForRestoredJobs) {
        if (pendingWork > 0) {
            logger.info(lang.entxt("JM_8", pendingWork,
                    listJobs(jobsReporter.getPendingJobs()),
                    listJobs(jobsReporter.getAbortedJobs()),
                    listJobs(jobsReporter.getFailedJobs())));
            return true;
        } else {
            // additionally check if we have any restoring jobs.
            if (checkForRestoredJobs) {
                final List<JOB> restoringJobs = jobsReporter.getJobsBeingRestored();
                if (restoringJobs.size() > 0) {
                    logger.info(lang.entxt("JM_15", restoringJobs.size(), restoringJobs.toString()));
                    return true;
                }
            }
            logger.info(lang.entxt("JM_9", BootSettings.utilityName.get()));
            return false;
        }
    }

    private String listJobs(final List<JOB> jobs) {
        if (jobs.size() == 0) return "[0]";
        final StringBuilder sb = new StringBuilder(); // not synced
        for (final JOB job : jobs) {
            sb.append("[").append(job.getJobId()).append("|");
            sb.append(job.getOracleSid()).append("]");
        }
        return sb.toString();
    }

    void informAboutFinishedJob(final boolean jobDone, final JOB job) {
        if (!jobDone) return;

        logger.info(lang.entxt("JOB_COMPLETED", job.getJobId()),
                lang.txt("JOB_COMPLETED", job.getJobId()));
        StdUtil.println(lang.entxt("JOB_COMPLETED", job.getJobId()));
        logger.info(lang.entxt("JM_COUNTDOWN", job.getJobId()));
    }
}
