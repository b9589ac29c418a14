/*
 * Runs on its own thread, taking job updates from a blocking queue and advancing a per-job
 * statistics sequence. On start it reloads controls stored in job caches, marks them ignorable,
 * and starts an event loop seeded with a timer event. An unregistered job that is running, is in
 * place without isRunRu, and is in stage DBUPGRADE is registered and given ROOT_STANDARD in its
 * cache. For a registered job, the sequence value in its cache picks the next step: take a
 * snapshot, queue a task on the event loop, or reset the cache to WAIT_FOR_NEXT or set it to
 * REPORT. registeredJobsMap is a plain HashMap read and written from the consuming thread.
 */
package oracle.upgrade.autoupgrade.upgStat;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;

import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.jobManager.aloop.EventLoop;
import oracle.upgrade.commons.messaging.MessageBroker;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class StatConsumer implements Runnable, Stoppable {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final BlockingQueue<UpgradeJob> blockingQueue;
    private final EventLoop executeStatTasks;
    private final MessageBroker broker;
    /**
     * Holds one control per judged job id, so later updates of that job take the registered path.
     */
    private final Map<Integer, StatJobCtl> registeredJobsMap = new HashMap<>();
    /**
     * Checked only between takes; a take that is already blocked ends only when an update arrives
     * or the thread is interrupted.
     */
    private boolean active = true;

    public StatConsumer(BlockingQueue<UpgradeJob> blockingQueue, UpgLogger logger) {
        this.blockingQueue = blockingQueue;
        this.logger = logger;
        executeStatTasks = EventLoop.newInstance(this.logger);
        broker = MessageBroker.getInstance();
    }

    @Override
    public void run() {
        logger.info(lang.entxt("START"));
        // Controls are restored before the first take, so jobs already known are treated as
        // registered and ignorable rather than registered again.
        getStatControl();
        eventLoopStatCreation();
        while (active) {
            try {
                UpgradeJob job = blockingQueue.take();
                boolean isTheJobRegistered = registeredJobsMap.containsKey(job.getJobId());
                //Verify if the job is still running, valid scenario, or finished
                if (!isTheJobRegistered) {
                    processUnregisteredJob(job);
                } else {
                    processRegisteredJob(job);
                }
            } catch (InterruptedException e) {
                // On interrupt the event loop is stopped, the loop ends and the thread's interrupt
                // flag is set again for callers.
                executeStatTasks.stop();
                logger.info(lang.entxt("STAT_CONSUMER_INTERRUPTED"));
                active = false;
                Thread.currentThread().interrupt();
            }
        }
        logger.info(lang.entxt("STOP"));
    }

    private void eventLoopStatCreation() {
        logger.info(lang.entxt("START"));
        // The timer event is queued before start, so it is the first item the loop processes.
        executeStatTasks.addLast(StatUtils.TIMER_EVENT);
        executeStatTasks.start();
        logger.info(lang.entxt("STAT_EVENT_LOOP_CREATION"));
        logger.info(lang.entxt("STOP"));
    }

    private void processRegisteredJob(UpgradeJob job) {
        int jobId = job.getJobId();
        // Ignorable jobs are dropped, including jobs restored at start and those whose standard
        // task failed.
        boolean isIgnorable = registeredJobsMap.get(jobId).isIgnorable();
        if (isIgnorable) {
            return;
        }
        //The job is in the report sequence, it is necessary to wait for all the jobs to finish the execution of the
        // previous sequences
        boolean isInReportSequence = registeredJobsMap.get(jobId).getCurrentSequence() == StatSequence.REPORT;
        // REPORT ends the sequence for this job, so further updates change nothing.
        if (isInReportSequence) {
            return;
        }

        // A missing sequence counts as WAIT_FOR_NEXT, which reaches the default branch and does
        // nothing.
        StatSequence statSequence = (StatSequence) job.getFromCache(ContextValues.stat_snapshot_sequence).orElse(StatSequence.WAIT_FOR_NEXT);
        switch (statSequence) {
            // The cache is reset to WAIT_FOR_NEXT, so repeated updates before the next sequence do
            // not queue the standard task twice.
            case ROOT_STANDARD:
                setCurrentSequence(StatSequence.ROOT_STANDARD, job);
                executeStatTasks.addLast(new StatTaskStandard(job, logger));
                broker.saveToCache(ContextValues.stat_snapshot_sequence, StatSequence.WAIT_FOR_NEXT, job);
                logger.info(lang.entxt("STAT_START_STATISTICS", jobId));
                break;
            // Marking the job ignorable makes the check at the top drop every later update.
            case ROOT_STANDARD_FAILED:
                setCurrentSequence(StatSequence.ROOT_STANDARD_FAILED, job);
                modifyTheJobAsIgnorable(job);
                break;
            // The start snapshot is taken before the phase task is queued on the event loop.
            case ROOT_START:
                setCurrentSequence(StatSequence.ROOT_START, job);
                StatUtils.takeSnapshot(job, logger, StatSequence.ROOT_START);
                broker.saveToCache(ContextValues.stat_snapshot_sequence, StatSequence.WAIT_FOR_NEXT, job);
                executeStatTasks.addLast(new StatTaskPhases(job, logger));
                break;
            case ROOT_CATPROC:
                setCurrentSequence(StatSequence.ROOT_CATPROC, job);
                StatUtils.takeSnapshot(job, logger, StatSequence.ROOT_CATPROC);
                broker.saveToCache(ContextValues.stat_snapshot_sequence, StatSequence.WAIT_FOR_NEXT, job);
                break;
            case ROOT_PROVISIONAL_END:
                setCurrentSequence(StatSequence.ROOT_PROVISIONAL_END, job);
                StatUtils.takeSnapshot(job, logger, StatSequence.ROOT_PROVISIONAL_END);
                broker.saveToCache(ContextValues.stat_snapshot_sequence, StatSequence.WAIT_FOR_NEXT, job);
                break;
            // The end snapshot is taken; whether the PDB sequences follow depends on the CDB check
            // in determineNextSequence.
            case ROOT_END:
                setCurrentSequence(StatSequence.ROOT_END, job);
                StatUtils.takeSnapshot(job, logger, StatSequence.ROOT_END);
                determineNextSequence(job);
                break;
            // No snapshot is taken on error; only the next sequence is chosen.
            case ROOT_ERROR:
                setCurrentSequence(StatSequence.ROOT_ERROR, job);
                determineNextSequence(job);
                break;
            case PDBS_START:
                setCurrentSequence(StatSequence.PDBS_START, job);
                StatUtils.takeSnapshot(job, logger, StatSequence.PDBS_START);
                broker.saveToCache(ContextValues.stat_snapshot_sequence, StatSequence.WAIT_FOR_NEXT, job);
                break;
            // The last snapshot moves both the cache and the control to REPORT.
            case PDBS_END:
                setCurrentSequence(StatSequence.PDBS_END, job);
                StatUtils.takeSnapshot(job, logger, StatSequence.PDBS_END);
                broker.saveToCache(ContextValues.stat_snapshot_sequence, StatSequence.REPORT, job);
                setCurrentSequence(StatSequence.REPORT, job);
                break;
            default:
                //Nothing to do
                break;
        }
    }

    /**
     * A CDB goes back to WAIT_FOR_NEXT so the PDBS_START and PDBS_END sequences can follow. A
     * non-CDB goes straight to REPORT in both the cache and the control.
     */
    private void determineNextSequence(UpgradeJob job) {
        logger.info(lang.entxt("START"));
        UpgradeConfig upgradeConfig = UpgradeSettings.getInstance().findConfigFromSID(job.getOracleSid());
        boolean isCDB = upgradeConfig.isCdb();
        if (isCDB) {
            job.saveToCache(ContextValues.stat_snapshot_sequence, StatSequence.WAIT_FOR_NEXT);
        } else {
            job.saveToCache(ContextValues.stat_snapshot_sequence, StatSequence.REPORT);
            setCurrentSequence(StatSequence.REPORT, job);
        }

        logger.info(lang.entxt("STOP"));
    }

    /**
     * Called only for registered jobs; the map returns null for any other id.
     */
    private void setCurrentSequence(StatSequence currentSequence, UpgradeJob job) {
        logger.info(lang.entxt("START"));
        StatJobCtl statJobCtl = registeredJobsMap.get(job.getJobId());
        statJobCtl.setCurrentSequence(currentSequence);
        logger.info(lang.entxt("STOP"));
    }

    /**
     * The checks run in order. Only a failed scenario check records the job, as ignorable. A job
     * that is not running or not yet in DBUPGRADE stays unregistered and is judged again on its
     * next update.
     */
    private void processUnregisteredJob(UpgradeJob job) {
        //If the job is not running, the job is ignored.
        if (!isJobRunning(job)) {
            return;
        }
        //verify if it is a valid scenario to take the stats (In place upgrade without patches)
        if (!isValidScenario(job)) {
            return;
        }
        //The job can be only in the STAGE: DBUPGRADE
        if (!isJobInUpgradeStage(job)) {
            return;
        }

        recordTheJobAsNotIgnorable(job);
        // The stored ROOT_STANDARD is read by the registered path on a later update of this job.
        broker.saveToCache(ContextValues.stat_snapshot_sequence, StatSequence.ROOT_STANDARD, job);
    }

    private boolean isJobRunning(UpgradeJob job) {
        int jobID = job.getJobId();
        return JobsReporter.reporter.getRunningJobs()
                .stream()
                .anyMatch(a -> a.getJobId() == jobID);
    }

    private boolean isValidScenario(UpgradeJob job) {
        UpgradeConfig upgradeConfig = UpgradeSettings.getInstance().findConfigFromSID(job.getOracleSid());
        // Only an in-place upgrade with isRunRu false qualifies. Any other configuration is
        // recorded as ignorable, so its later updates are dropped without rechecking.
        if (upgradeConfig.getWorkOption().isInPlaceUpgrade() && !upgradeConfig.isRunRu()) {
            return true;
        }

        recordTheJobAsIgnorable(job);
        return false;
    }

    private boolean isJobInUpgradeStage(UpgradeJob job) {
        return job.getStage() == Stage.DBUPGRADE;
    }

    //The job is ignored and added to the map
    private void recordTheJobAsIgnorable(UpgradeJob job) {
        logger.info(lang.entxt("START"));
        StatJobCtl statJobCtl = new StatJobCtl(job.getJobId(), true);
        registeredJobsMap.put(job.getJobId(), statJobCtl);
        // The control is also kept in the job cache under stat_control, where getStatControl finds
        // it when a consumer starts.
        broker.saveToCache((ContextValues.stat_control), statJobCtl, job);
        logger.info(lang.entxt("STAT_JOB_IS_IGNORABLE", job.getJobId()));
        logger.info(lang.entxt("STOP"));
    }

    private void recordTheJobAsNotIgnorable(UpgradeJob job) {
        logger.info(lang.entxt("START"));
        StatJobCtl statJobCtl = new StatJobCtl(job.getJobId(), false);
        registeredJobsMap.put(job.getJobId(), statJobCtl);
        broker.saveToCache((ContextValues.stat_control), statJobCtl, job);
        logger.info(lang.entxt("STAT_JOB_IS_NOT_IGNORABLE", job.getJobId()));
        logger.info(lang.entxt("STOP"));
    }

    //Marks an already registered job as ignorable
    private void modifyTheJobAsIgnorable(UpgradeJob job) {
        logger.info(lang.entxt("START"));
        StatJobCtl statInfo = registeredJobsMap.get(job.getJobId());
        statInfo.setIgnorableValue(true);
        logger.info(lang.entxt("STAT_JOB_IS_IGNORABLE", job.getJobId()));
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Every stored control found is forced to ignorable, so jobs registered before this consumer
     * started are not tracked again.
     */
    private void getStatControl() {
        logger.info(lang.entxt("START"));
        for (Map.Entry<Integer, UpgradeJob> entry : AutoUpgradeMain.jobsTable.entrySet()) {
            UpgradeJob job = entry.getValue();
            Optional<StatJobCtl> optional = job.getFromCache(ContextValues.stat_control);

            if (!optional.isPresent()) {
                continue;
            }

            StatJobCtl statJobCtl = optional.get();
            statJobCtl.setIgnorableValue(true);
            registeredJobsMap.put(job.getJobId(), statJobCtl);
            logger.info(lang.entxt("STAT_CONSUMER_CONTROL", job.getJobId()));
        }
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Stops the event loop and clears active; run leaves its loop only after its current take
     * returns.
     */
    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        executeStatTasks.stop();
        logger.info(lang.entxt("STAT_CONSUMER_STOPPED"));
        active = false;
        logger.info(lang.entxt("STOP"));
    }
}
