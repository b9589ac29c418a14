package oracle.commonx.jobManager.monitor;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.utils.security.SetProtection;
import oracle.upgrade.autoupgrade.jobManager.MonitorState;
import oracle.upgrade.autoupgrade.jobManager.aloop.EventLoop;
import oracle.upgrade.autoupgrade.jobManager.aloop.FilesProtector;
import oracle.upgrade.autoupgrade.utils.collector.state.StateKeeper;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.autoupgrade.utils.schema.UpdateType;

/**
 * Monitor to be used, when application run in the restore mode.
 *
 * @see DoNothingMonitor
 * @see DeployTypeMon
 */
public class RestoreMon<CONFIG extends CommonConfig,
        STAGE extends Enum<STAGE>, JOB extends CommonJob<STAGE, ?, JOB>>
        extends AbstractJobMonitor<STAGE, JOB> {

    private final EventLoop eventLoop;
    private final CommonSettings<?, ?, ?> settings;
    private final StateKeeper watchdog;
    private final Map<String, MonitorState<CONFIG, STAGE, JOB>> dbMonitorState = new HashMap<>();
    private final SetProtection setProtection = new SetProtection(logger);

    /**
     * Creates instance of this mode, initializing internal data fields required
     * by restore mode.
     *
     * @param jobsReporter job reporter to be used by this mode
     * @param settings system settings instance
     * @param cmdQueue command queue, employed during application runtime.
     * @param jobsTable reference to a jobs table currently employed by the application
     * @param restoreStage stage used by restore subsystem while orchestrating restore process
     */
    @SuppressWarnings("unchecked")
    public RestoreMon(final JobsReporter<STAGE, ?, JOB> jobsReporter,
                      final CommonSettings<CONFIG, ?, JOB> settings,
                      final BlockingQueue<String> cmdQueue,
                      final Map<Integer, ?> jobsTable,
                      final STAGE restoreStage) {
        super(jobsReporter, cmdQueue, settings.getLogger());
        this.settings = settings;
        watchdog = StateKeeper.newInstance((Map<Integer, JOB>) jobsTable, settings);
        // create monitor state keepers - used to track status of each database
        for (final CONFIG uc : settings.getConfigEntries()) {
            dbMonitorState.put(uc.getSid(), new MonitorState<>(uc, restoreStage, logger));
        }
        eventLoop = EventLoop.newInstance(logger);
        eventLoop.addLast(new FilesProtector<>(settings, setProtection, jobsReporter));
        eventLoop.start();
    }

    @Override
    public void update(final Observable observable, Object arg) {

        if (!(observable instanceof CommonBackBone)) {
            return;
        }
        // update state when needed.
        final CommonBackBone<STAGE, ?, JOB> update = (CommonBackBone<STAGE, ?, JOB>) observable;
        final JOB job = update.getJob();

        // only job updates are handled here.
        if (update.getUpdateType() != UpdateType.JOB) {
            return;
        }

        watchdog.createCheckpoint();
        // this will disengage job of any extra treatment.
        if (job.getOperation() == Operation.STOPPED && job.getStatus() == Status.ERROR) {
            job.setMonitored(false);

        }
        // update monitor messages as required
        dbMonitorState.get(job.getOracleSid()).update(job);
        // check for terminal condition of the job
        boolean jobDone = isJobComplete(job);
        // inform if the job was done successfully
        informAboutFinishedJob(jobDone, job);
        // if job is done we check for shutdown
        if (jobDone) {
            shutdownCheck();
        }
    }

    @Override
    public void shutdownCheck() {
        logger.info(lang.entxt("START"));
        if (!shutdownInProgress) {
            // anything that is pending?
            if (!areTherePendingJobs(deriveJobsPendingToRestore(), true)) {
                // stop event loop
                eventLoop.stop();
                // stop state keeper
                watchdog.stop();
                // global party termination
                stopTheParty();
                logger.info(lang.entxt("CLOSE"));
            }
        }
    }

    @Override
    public void createCheckPoint() {
        // do nothing...
    }

    /**
     * Method inspects whether a certain job has finished the work. Individual
     * job can reach completion only when it is done with the restoration.
     *
     * @param job job to be inspected
     * @return returns whether job is done
     */
    private boolean isJobComplete(final JOB job) {
        logger.info(lang.entxt("START"));

        if (settings.isConsole()) return false;
        if (dbMonitorState.get(job.getOracleSid()).isRestoring()) return false;

        return job.getOperation() == Operation.STOPPED;
    }


    private int deriveJobsPendingToRestore() {
        return (int) jobsReporter.getAllJobs().stream().filter((job) -> !isJobComplete(job)).count();
    }

    @Override
    public Optional<SetProtection> getSetProtection() {
        return Optional.of(setProtection);
    }
}
