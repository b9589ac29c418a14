/*
 * Stops one running job and records the progress in a shared stop queue keyed by job id. The
 * constructor queues the request as PREPARING unless the job is already STOPPED. stopJob then
 * cancels the dispatcher's scheduled future and escalates through a remote-node abort, stopNow and
 * a thread interrupt. It marks the request FINISHED or FAILED and drops the dispatcher from
 * dispatchersTable.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.UtilityOptions;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;

public final class StopJob<STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
    extends CommonBackBone<STAGE, CONTEXT, JOB> {
  // Hold arguments
  private final JOB job;
  private final int jobNo;
  private final Map<Integer, TaskState> stopQueue;
  private final Map<String, AbstractJob> dispatchersTable;
  private final boolean alreadyAborted;
  private final UpgLogger logger;
  private final Language lang = Language.getInstance();

  /**
   * Class constructor.
   * 
   * @param job CommonJob
   * @param dispatchersTable Map with dispatchers being monitored
   * @param stopQueue Map with stop queue requests
   * @param logger Source logger
   */
  public StopJob(JOB job, Map<String, AbstractJob> dispatchersTable, Map<Integer, TaskState> stopQueue,
      UpgLogger logger) {
    super(job, logger);
    this.job = job;
    this.jobNo = job.getJobId();
    this.logger = logger;
    this.dispatchersTable = dispatchersTable;
    this.stopQueue = stopQueue;
    // Decided once at construction: an already STOPPED job is never queued, and stopJob only warns
    // about it.
    alreadyAborted = job.getStatus() == Status.STOPPED;
    if (!alreadyAborted) {
      stopQueue.put(jobNo, TaskState.PREPARING);
    }
  }
  
  public void stopJob() {
    if (alreadyAborted) {
      logger.warnBoth("JOB_ABORT_DOUBLE", job.getJobId(), job.getOracleSid(), job.getStatusName());
      return;
    }
    // Looked up by lower-cased SID, the same key resumeUpgradeJob uses when it registers a
    // dispatcher.
    AbstractJob dispatcher = dispatchersTable.get(job.getOracleSid().toLowerCase());
    // A dispatcher with no scheduled future throws IllegalStateException here, leaving the queue
    // entry at PREPARING.
    ScheduledFuture<?> future = dispatcher.getFuture().orElseThrow(IllegalStateException::new);

    // Mark the stop request as in progress
    stopQueue.put(jobNo, TaskState.IN_PROGRESS);

    // cancel(false) stops a run that has not started but does not interrupt one in progress. A
    // running job is therefore handled by the steps below.
    future.cancel(false);
    if (dispatcher.isRunning()) {
      // Abort submitted/running utilities on remote node lists by sending termination
      // signal
      UtilityOptions<?, STAGE, CONTEXT> options = BootSettings.getOptions();
      options.stopJobsOnRemoteNodes(job, logger);

      dispatcher.stopNow();
      // Each wait polls every 250 ms for up to 10 seconds. If getJobThread still returns a thread,
      // it is interrupted and waited on again, so stopping can take about 20 seconds in all.
      waitForJobToFinish(dispatcher, 10);
      dispatcher.getJobThread().ifPresent(jobThread -> {
        logger.warnBoth("INTERRUPTING_JOB", jobNo);
        jobThread.interrupt();
        waitForJobToFinish(dispatcher, 10);
      });
    }
    // Checked again after the waits, or directly when the job never ran. Only a stopped dispatcher
    // gets FINISHED and a STOPPED job status; otherwise the request is marked FAILED.
    if (!dispatcher.isRunning()) {
      stopQueue.put(jobNo, TaskState.FINISHED);
      job.setDetails(lang.txt("JOB_THREAD_DONE", jobNo, job.getOracleSid()));
      logger.infoBoth("JOB_THREAD_DONE", jobNo, job.getOracleSid());
      updateOperationAndStatusAndMessage(Operation.STOPPED, Status.STOPPED,
          lang.txt("STOPPED_JOB", job.getJobId()));
      dispatcher.updateStatusReport(Status.STOPPED, "", "", "",
          lang.txt("STOPPED_JOB", job.getJobId()));
    } else {
      logger.warnBoth("JOB_THREAD_STILL_RUNNING", jobNo, job.getOracleSid());
      stopQueue.put(jobNo, TaskState.FAILED);
    }
    // Remove no more active jobs from the queue
    dispatchersTable.remove(job.getOracleSid().toLowerCase());
  }
  
  /**
   * The probe result is ignored; stopJob re-reads isRunning afterwards to decide the outcome.
   */
  private void waitForJobToFinish(AbstractJob thread, int seconds) {
    logger.info(lang.entxt("WAITING_FOR_JOB", jobNo));
    Utilities.probeFor(TimeUnit.SECONDS, seconds, () -> !thread.isRunning(), TimeUnit.MILLISECONDS,
        250, logger);
  }
}
