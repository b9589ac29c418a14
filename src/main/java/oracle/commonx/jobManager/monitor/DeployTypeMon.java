package oracle.commonx.jobManager.monitor;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commons.config.CommonSettings;
import oracle.commons.config.Settings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.CommonParameter;
import oracle.commons.pojo.Directory;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commons.utils.schema.Parameters;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.security.SetProtection;
import oracle.upgrade.autoupgrade.console.cmds.Automatic;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.jobManager.MonitorState;
import oracle.upgrade.autoupgrade.jobManager.aloop.EventLoop;
import oracle.upgrade.autoupgrade.jobManager.aloop.FilesProtector;
import oracle.upgrade.autoupgrade.jobManager.aloop.MonAssistant;
import oracle.upgrade.autoupgrade.utils.collector.state.StateKeeper;
import oracle.upgrade.autoupgrade.utils.reports.HtmlStateReporter;
import oracle.upgrade.autoupgrade.utils.reports.TextStateReporter;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;

/**
 * Monitor employed when application is executing jobs, producing reports and
 * checkpoints in deploy and upgrade modes.
 *
 * @see DoNothingMonitor
 * @see RestoreMon
 */
public class DeployTypeMon<CONFIG extends CommonConfig,
        STAGE extends Enum<STAGE>, JOB extends CommonJob<STAGE, ?, JOB>, SYSTEM_PARAMETER extends CommonParameter>
        extends AbstractJobMonitor<STAGE, JOB>{

    /**
     * Map of the current upgrade states supported by given monitor.
     */
    protected final Map<String, MonitorState<CONFIG, STAGE, JOB>> dbMonitorState = new HashMap<>();

    /**
     * Set protection instance employed by autoupgrade to detect any unintended changes in system.
     */
    protected final SetProtection setProtection = new SetProtection(logger);

    /**
     * Event loop used by the monitor.
     */
    protected final EventLoop eventLoop;

    /**
     * Subsystem responsible for saving / restoring different specifics of the settings stored by the
     * application.
     */
    protected final CommonSettings<CONFIG, SYSTEM_PARAMETER, JOB> settings;

    /**
     * Subsystems responsible for capturing state of the jobs executed by the
     * application.
     * In case this instance is not created given reporter will not be started.
     */
    protected final StateKeeper watchdog;

    /**
     * Flag specifying whether this monitor instance will produce reports / checkpoints.
     */
    protected final boolean reportingIsRequired;

    /**
     * HTML report producing unit employed by the monitor subsystem.
     */
    protected final HtmlStateReporter<JOB> htmlReporter;

    /**
     * Plain text report producing unit employed by the monitor subsystem.
     */
    protected final TextStateReporter<JOB> textReporter;

    /**
     * Creates instance of this monitor, initializing all necessary data fields
     * employed by the monitor.
     *
     * @param jobsReporter job reporter subsystem to be employed by given monitor
     * @param settings settings mechanism to be used
     * @param cmdQueue reference to a blocking queue used internally
     * @param jobsTable jobs used by application
     * @param restoreStage stage used for the jobs associated with restore operation
     * @param heartbeatRetries number of heartbeat retries
     * @param heartbeatSleep number of seconds to sleep between the beats
     * @param start whether the event loop is started right away
     */
    @SuppressWarnings("unchecked")
    public DeployTypeMon(final JobsReporter<STAGE, ?, JOB> jobsReporter,
                         final CommonSettings<CONFIG, SYSTEM_PARAMETER, JOB> settings, BlockingQueue<String> cmdQueue,
                         final Map<Integer, JOB> jobsTable,
                         final STAGE restoreStage,
                         final SYSTEM_PARAMETER heartbeatRetries,
                         final SYSTEM_PARAMETER heartbeatSleep,
                         final boolean start) {
        super(jobsReporter, cmdQueue, settings.getLogger());
        this.settings = settings;

        final Path path = Paths.get(settings.getGlobalLogsDir());
        htmlReporter = new HtmlStateReporter<>(path.resolve("state.html"), jobsTable, logger);
        textReporter = new TextStateReporter<>(path.resolve("state.txt"), jobsTable, logger);

        // Reporting is driven by the deploy mode, checkpoints are only created
        // in deploy or upgrade modes.
        final boolean isDeploy = settings.getDepMode().isDeploy();
        final boolean isUpgrade = settings.getDepMode() == DeployMode.UPGRADE;
        reportingIsRequired = isDeploy || isUpgrade;

        if (reportingIsRequired) {
            watchdog = StateKeeper.newInstance(jobsTable, settings);
        } else {
            watchdog = null;
        }

        // create monitor state keepers - used to track status of each database
        for (final CONFIG config: settings.getConfigEntries()) {
            dbMonitorState.put(config.getSid(), new MonitorState<CONFIG, STAGE, JOB>(config, restoreStage, logger));
        }

        // create AppEvent loop with the monitor assistant and files protector
        eventLoop = EventLoop.newInstance(logger);
        eventLoop
            .addLast(getMonitorAssistant(heartbeatRetries, heartbeatSleep))
            .addLast(new FilesProtector<>(settings, setProtection, jobsReporter));
        if (start) {
            eventLoop.start();
        }
    }

    protected MonAssistant<CONFIG, STAGE, JOB, SYSTEM_PARAMETER> getMonitorAssistant(
            final SYSTEM_PARAMETER heartbeatRetries, final SYSTEM_PARAMETER heartbeatSleep) {
        return new MonAssistant<CONFIG, STAGE, JOB, SYSTEM_PARAMETER>(
                settings, dbMonitorState, jobsReporter, heartbeatRetries, heartbeatSleep);
    }

    @Override
    public void update(Observable observable, Object arg) {
        doReporting();
        final JOB job = getJob(observable, arg);
        doJobChecks(job);
    }

    /**
     * Derives the job carried by the observed notification.
     *
     * @param observable source of notification
     * @param arg notification argument
     * @return derived job
     * @throws IllegalArgumentException in case observable is not supported by the monitors update mechanism
     */
    @SuppressWarnings("unchecked")
    protected JOB getJob(Observable observable, Object arg) {
        if (observable instanceof CommonBackBone) {
            final CommonBackBone update = (CommonBackBone) observable;
            final JOB job = (JOB) update.getJob();
            return job;
        }
        logger.info(lang.entxt("JMX_15"));
        throw new IllegalArgumentException("Unknown Observable " + observable);
    }

    /**
     * Produces checkpoint of the execution.
     */
    protected void doReporting() {
        if (reportingIsRequired) {
            watchdog.createCheckpoint();
            htmlReporter.updateReport();
            textReporter.updateReport();
        }
    }

    /**
     * Checks job execution state, capturing any problems noticed in the process.
     *
     * @param job the pojo to perform checks on.
     */
    protected void doJobChecks(JOB job) {
        if (job.getOperation() == Operation.STOPPED &&
                job.getStatus() == Status.ERROR) {
            // looks like job encountered some issue worthy of attention.
            reportSickJob(job);
            // this will disengage job of any extra treatment.
            job.setMonitored(false);

        }
        // update monitor messages as required
        dbMonitorState.get(job.getOracleSid()).update(job);
        // check terminal conditions
        boolean jobDone = checkForJobCompletion(job);
        // inform if the job was done successfully
        informAboutFinishedJob(jobDone, job);
        // if job is done we check for shutdown
        if (jobDone) {
            shutdownCheck();
        }
    }

    /**
      * Inspects state of application and if it is no longer needed to continue
      * running JVM process this method will initiate shutdown.
      *
      * Specifics of this test are specific to each of the supported
      * upgrade modes.
      */
    @Override
    public void shutdownCheck() {
        logger.info(lang.entxt("START"));
        if (!shutdownInProgress) {
            // anything that is pending?
            if (!areTherePendingJobs(derivePendingWork(), false)) {
                // stop event loop
                eventLoop.stop();
                logger.info(lang.entxt("JMX_6"));
                // stop all background jobs / checks supported by the application
                stopBackgroundJobs();

                // force kill the party here
                stopTheParty();
                logger.info(lang.entxt("CLOSE"));
            }
        }
    }

    /**
     * Stops background jobs orchestrated by the application
     */
    protected void stopBackgroundJobs() {
        // final cleanup
        deleteUnnecessaryConfigFiles();
        // stop watch dog service
        stopWatchdog();
        // stop any compilation subsystem
        Automatic.getInstance().stopNow();
    }

    /**
     * Unconditionally creates checkpoint of current application state, saving
     * progress of current job execution.
     */
    @Override
    public void createCheckPoint() {
        if (watchdog == null) return;
        logger.info(lang.entxt("START"));
        watchdog.createCheckpoint();
        logger.info(lang.entxt("END"));
    }

    private int derivePendingWork() {
        return (int) jobsReporter.getAllJobs().stream().filter((job) -> !checkForJobCompletion(job)).count();
    }

    private void stopWatchdog() {
        logger.info(lang.entxt("START"));
        if (watchdog != null) {
            watchdog.stop();
        }
    }

    private void deleteUnnecessaryConfigFiles() {
        logger.info(lang.entxt("START"));
        if (!settings.isConsole() && jobsReporter.getFinishedJobs().size() != jobsReporter.getAllJobs().size()) {
            if (reportingIsRequired) {
                createCheckPoint();
            }
            return;
        }
        logger.info(lang.entxt("JMX_10"));
        final File stateFiles = new File(settings.getConfigFilesBase());
        if (stateFiles.exists() && stateFiles.isDirectory()) {
            final File [] files = stateFiles.listFiles();
            if (files == null) {
                logger.warn(lang.entxt("JM_4"));
                return;
            }
            for (final File file: files) {
                if (file.getName().contains(Parameters.JOBS_INDEX.val()) ||
                    file.getName().contains(Parameters.SETTINGS.val()) ||
                    file.getName().contains(Parameters.JOBS_TABLE.val()) ||
                    file.getName().contains(Parameters.STATE_BUFFER.val())) {
                    continue;
                }
                else {
                    // if we get an error we keep trying for others.
                    if (!file.delete()) {
                        logger.warn(lang.entxt("JM_ERR_ON_CLEAN", file.getAbsoluteFile()));
                    }
                }
            }
            logger.info(lang.entxt("END"));
        }
    }

    private void reportSickJob(final JOB job) {
        logger.info(lang.entxt("JM_SICKJOB", job.getOracleSid()));
        final CONFIG config = dbMonitorState.get(job.getOracleSid()).getConfig();
        String logName = BootSettings.getOptions().getUtility()
            .map(Utility::getFilesystemName)
            .orElse("N/A");
        String logUser = String.format("%s_%s_user.log", logName.toLowerCase(), job.getLogExtension());
        String logs = config.getPath(Directory.JOB_DIRECTORY).resolve(logUser).toString();
        final boolean isRestoration = config.isRestoration();
        final boolean isRestoreOnFail = settings.isRestoreOnFail();
        if (isRestoreOnFail && isRestoration) {
            // RESTORE request is issued only once upon the failed restore.
            if (dbMonitorState.get(job.getOracleSid()).isRestoring()) {
                dbMonitorState.get(job.getOracleSid()).setRestoreInitiated(false);
                return;
            }
            try {
                System.err.print(lang.txt("JM_AUTO_RESTORE_MESSAGE", job.getOracleSid(), job.getStageName(), logs));
                logger.error(lang.entxt("JM_AUTO_RESTORE_MESSAGE", job.getOracleSid(), job.getStageName(), logs));
                dbMonitorState.get(job.getOracleSid()).setRestoreInitiated(true);
                cmdQueue.put("restore -job " + job.getJobId());
            } catch (InterruptedException e) {
                dbMonitorState.get(job.getOracleSid()).setRestoreInitiated(false);
                logger.warn(lang.entxt("JM_6", job.getJobId()));
            }
        } else if (!dbMonitorState.get(job.getOracleSid()).isErrorReported()) {
            System.err.print(lang.txt("JM_SICKJOB_REPORT", job.getOracleSid(), job.getStageName(), job.getOperationName(),
                job.getStatusName(), job.getErrorDetails(), logs));
            logger.error(lang.entxt("JM_SICKJOB_REPORT", job.getOracleSid(), job.getStageName(), job.getOperationName(),
                job.getStatusName(), job.getErrorDetails(), logs));
            dbMonitorState.get(job.getOracleSid()).setErrorReported();
        }
    }

    /**
     * Method inspects state of given job, and determine conditions if job has
     * achieved its terminal state. Knowing termination state application
     * is able to reason whether it has to exit / shutdown self.
     *
     * Job is considered to have achieved terminal state if it finished successfully,
     * or, when not running with the console, if:
     * <ul>
     *     <li>Job is not being restored</li>
     *     <li>Job has stopped</li>
     * </ul>
     *
     * @param job Job to be inspected for terminal condition
     * @return true in case job is no longer worked upon.
     */
    private boolean checkForJobCompletion(final JOB job) {
        final boolean noConsoleJobDone = !Settings.getInstance().isConsole()
                && (job.getOperation() == Operation.STOPPED)
                && !dbMonitorState.get(job.getOracleSid()).isRestoring();
        final boolean jobDone = JobsMonitor.checkForSuccessfulJob(job);
        return noConsoleJobDone || jobDone;
    }

    @Override
    public Optional<SetProtection> getSetProtection() {
        return Optional.of(setProtection);
    }
}
