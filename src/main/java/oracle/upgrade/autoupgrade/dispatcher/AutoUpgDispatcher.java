package oracle.upgrade.autoupgrade.dispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;

import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commons.utils.errors.Action;
import oracle.commons.utils.errors.UserAbortRequest;
import oracle.commonx.errors.JobAbortRequest;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.StandardDispatcher;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.DispatcherChooser;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG0600;
import oracle.upgrade.autoupgrade.utils.errors.UPG1004;
import oracle.upgrade.autoupgrade.utils.errors.UPG1005;
import oracle.upgrade.autoupgrade.utils.errors.UPG1006;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.progress.ProgressManager;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.threads.CheckThreads;
import oracle.upgrade.commons.errors.ErrorControl;
import oracle.upgrade.commons.errors.ErrorManagement;
import oracle.upgrade.commons.helpers.JobLogger;
import oracle.upgrade.commons.helpers.PFileLogger;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Runs an upgrade job through the {@link StandardDispatcher} chosen for the
 * deployment mode, rerunning it on recoverable errors.
 */
public class AutoUpgDispatcher extends BackBone implements AbstractJob {
  private final Language lang = Language.getInstance();
  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final UpgLogger globalLogger;
  private final StandardDispatcher dispatcher;
  private ScheduledFuture<?> future = null;
  private volatile Thread jobThread = null;

  /**
   * Dispatches the upgrade operations of a database.
   *
   * @param upgCfg {@link UpgradeConfig}
   * @param jobId  {@link UpgradeJob}
   * @param logger {@link UpgLogger}
   */
  public AutoUpgDispatcher(UpgradeConfig upgCfg, final int jobId,
                           final UpgLogger logger) {
    super(jobId);
    this.logger = logger;
    this.upgCfg = upgCfg;
    final UpgradeSettings settings = UpgradeSettings.getInstance();
    globalLogger = settings.getLogger();
    globalLogger.info(lang.entxt("AUD_3", getJob().getJobId(), getJob().getOracleSid()));
    globalLogger.info(lang.entxt("JM_JOB_UPDATE", getJob().toString()));
    Utilities.printBuildInfo(logger, settings.getBuild());
    logger.info(lang.entxt("AUD_5", upgCfg.getWorkOption()));

    final JobLogger<?> jobLogger =
      new JobLogger<>(getJob(), upgCfg, logger, Stage.SETUP);
    jobLogger.log();

    new PFileLogger(upgCfg, logger).log();

    // Kind of simple factory
    this.dispatcher =
      DispatcherChooser.getDispatcher(settings.getDepMode(), getJob(), upgCfg, logger);
  }

  /**
   * Internal use only
   *
   * @see run_()
   */
  @Override
  public void run() {
    try {
      jobThread = Thread.currentThread();
      run_();
    } finally {
      jobThread = null;
    }
  }

  public void run_() {
    int executionCount = 1;
    Action action = Action.RERUN;

    /*
    Used to control how many times a job can be restarted before it actually
    decides to fail. Every rerun represents an execution inside this while loop
     */
    while (action == Action.RERUN) {

      /*
      Initialize.
      Unexpected internal errors will result as default, unless modified by
      expected behaviour described by the specific cases..
       */
      action = Action.ABORT;
      final boolean canBeRerun = executionCount <= 3;

      /*
       Put back the job as running.
       */
      initializeJob(upgCfg, Stage.SETUP, ContextValues.job_was_restored, logger, globalLogger);

      try {
        /*
        Execute the workflow out of the chosen dispatcher. The dispatcher
        object is always the same during the entire life of the object.
         */
        this.dispatcher.executeDispatcher();

        /*
        Job completed successfully, declare success of the job.
         */
        setJobSuccessful(Stage.COMPLETED);
      } catch (JobAbortRequest | UserAbortRequest jar) {

        /*
        Job was aborted by the user, declare job stopped.
         */
        updateStatusAndMessage(Status.STOPPED, "");

        final UPG1004 aue = new UPG1004(Integer.toString(getJob().getJobId()), jar);
        aue.setStatusErrorMsg(lang.txt("ADF_M1", getJob().getJobId()));
        updateStatusReport(Status.STOPPED, aue);
      } catch (AutoUpgException e) {
        logger.errorBoth(e, "DISPATCHER_FAILED_DUE_TO", e.getMessage());
        action = errorHandling(canBeRerun, e);
      } catch (Exception ex) {

        /*
        Unexpected Exceptions, anything here more than likely is an error.
         */
        updateStatusAndMessage(Status.ERROR, ex.getMessage() != null ? ex.getMessage() : UpgradeUtilities.getClassName(ex.getClass()));
        final String errorDetails = UpgradeUtilities.formatTrace(ex);
        updateErrorDetails(errorDetails);
        final UPG0600 ee = new UPG0600(ex.getCause(), ex.getMessage());
        ProgressManager.processAuException(this, logger, ee, ex.getClass().getName());
        globalLogger.errorBoth("RUNTIME_EXCEPTION", getJob().getStageName(), getJob().getDbName(), errorDetails);
        final UPG1005 aue = new UPG1005(getJob().getStageName(), getJob().getDbName(), errorDetails, ex);
        aue.setStatusErrorMsg(lang.txt("RUNTIME_EXCEPTION", getJob().getStageName(), getJob().getDbName(), errorDetails));
        updateStatusReport(Status.ERROR, aue);
      }
      executionCount++;
    }
    try {
      progress.writeProgressJsonFile();
      finalJobLogging(AutoUpgradeMain.jobsTable, upgCfg, logger, globalLogger);
    } finally {
      updateOperation(Operation.STOPPED);
    }
  }

  private Action errorHandling(boolean canBeRerun, AutoUpgException currentException) {
    try {
      final ErrorManagement errorHandler =
        ErrorControl.getErrorManagement(currentException, logger);
      globalLogger.errorBoth(currentException, "AUD_4", getJob().getJobId(),
                             errorHandler.getErrorDetails().getCause());
      logger.errorBoth("AUD_4", getJob().getJobId(),
                       errorHandler.getErrorDetails().getCause());
      final String userLoggerFullpath =
        upgCfg.path(UpgradeDirectory.JOB_DIRECTORY.name());

      /*
      Retrieve error and message information, it needs to be simplified
       */
      final oracle.commonx.pojos.Error error = errorHandler.getErrorDetails();
      final String message = errorHandler.getMessage(getJob(), userLoggerFullpath);
      final Action action = error.getAction();
      final String errorCode = error.getError();
      /*
      RERUN error handling, try as much as possible to rerun the job
       */
      if (action == Action.RERUN && getJob().getStatus() != Status.STOPPED) {

        // job can be rerun!
        if (canBeRerun) {
          /*
          Rerun prerequirements met, retry the operation
           */
          logger.info(lang.entxt("DISPATCHER_RESUMING",
                                 getJob().getJobId(), upgCfg.getDbName()));

          updateOperationAndStatus(Operation.EXECUTING, Status.RUNNING);
          return Action.RERUN;
        } else {
          // rerun required but tried too many times
          logger.error(lang.entxt("DISPATCHER_TRIED_TO_RESUME_UNSUCCESSFULLY",
                                  message, userLoggerFullpath, getJob().getJobId()),
                       lang.txt("DISPATCHER_TRIED_TO_RESUME_UNSUCCESSFULLY",
                                message, userLoggerFullpath, getJob().getJobId()));

          updateStatusAndMessage(Status.ERROR, errorCode);
          updateErrorDetails(message);
          currentException.setStatusErrorMsg(lang.txt("DISPATCHER_TRIED_TO_RESUME_UNSUCCESSFULLY",
                                                      message, userLoggerFullpath, getJob().getJobId()));

          updateStatusReport(Status.ERROR, currentException);
          return Action.ABORT;
        }
      } else {

        // tough luck, not a RERUN exception
        logger.error(lang.entxt("DISPATCHER_FAILED_DUE_TO_ABORTING",
                                message, getJob().getJobId(), upgCfg.getDbName()),
                     lang.txt("DISPATCHER_FAILED_DUE_TO_ABORTING",
                              message, getJob().getJobId(), upgCfg.getDbName()));

        if (getJob().getStatus() != Status.STOPPED) {
          updateStatusAndMessage(Status.ERROR, errorCode);
          updateErrorDetails(message);
        }
        updateStatusReport(Status.ERROR, currentException);
        return Action.ABORT;
      }
    } catch (Exception e) {
      updateStatusAndMessage(Status.ERROR, lang.txt("DISPATCHER_INTERNAL_ERROR"));
      updateErrorDetails(lang.txt("INTERNAL_ERROR"));

      final UPG1006 exception = new UPG1006(e.getMessage(), e);
      exception.setStatusErrorMsg(lang.txt("DISPATCHER_INTERNAL_ERROR"));
      updateStatusReport(Status.ERROR, exception);
      return Action.ABORT;
    }
  }

  public boolean killSwitch() throws Exception {
    try {
      pulse();

      // kill dispatcher
      this.dispatcher.killCtx();

      // wait for the procs if needed
      final boolean killed;
      if (((UpgradeJob) getJob()).getStage() == Stage.DBUPGRADE) {
        /*
           Ensure dispatcher gets stopped and the dispatcher leased threads are freed and terminated
         */
        List<String> listThreadsIds = new ArrayList<>();
        listThreadsIds.addAll(
            Arrays.stream(((String) getJobContext(ContextValues.catctl_threads).orElse("")).split("@"))
                .collect(Collectors.toList()));
        listThreadsIds.addAll(
            Arrays.stream(((String) getJobContext(ContextValues.catctl_monitor_threads).orElse("")).split("@"))
                .collect(Collectors.toList()));
        killed = CheckThreads.areDbUpgradThreadsDead(listThreadsIds, logger);
      } else {
        killed = true;
      }

      return killed;
    } catch (Exception e) {
      logger.warn(lang.entxt("DISPATCHER_ABORT_ERROR",
                             getJob().getJobId()), e);
      throw e;
    }
  }

  /**
   * @see AutoUpgDispatcher#updateStatusReport(Status, String, String, String, String)
   * @param exception {@link AutoUpgException}
   */
  public void updateStatusReport(final Status status, AutoUpgException exception) {
    if (status == Status.ERROR || status == Status.STOPPED) {
      final String str = (String) logger.getSysFileName().orElse("");
      final long num = (Long) logger.getSysFileNextLineNumber().orElse(1L);
      logger.error(exception.getStatusErrorMsg());

      final String info = lang.txt("CHECK_LOG", str, Long.toString(num));
      progress.updateProgressStatusError(lang.txt("PHASE_FAILED",
          exception.getStatusCause(), getJob().getStageName()),
        exception.getStatusReason(), exception.getStatusAction().name(), info, exception.isStatusExecutionError(),
        exception.getStatusErrorMsg());
    } else {
      progress.updateProgressStatusSuccess();
    }
  }

  /**
   * Updates the status report on the progress
   *  @param status    the current job status
   * @param cause
   * @param reason
   * @param info      Additional actions
   * @param errorDetails Extensive information on the error to enable problem detection
   */
  @Override
  public void updateStatusReport(Status status, String cause, String reason,
                                 String info, String errorDetails) {
    if (status == Status.ERROR || status == Status.STOPPED)
      progress.updateProgressStatusError(cause, reason, "", info, true, errorDetails);
    else
      progress.updateProgressStatusSuccess();
  }

  @Override
  public void setFuture(ScheduledFuture<?> future) {
    this.future = future;
  }

  @Override
  public Optional<ScheduledFuture<?>> getFuture() {
    return Optional.ofNullable(this.future);
  }

  @Override
  public Optional<Thread> getJobThread() {
    return Optional.ofNullable(this.jobThread);
  }

  @Override
  public boolean isRunning() {
    return getJobThread().isPresent();
  }

  @Override
  public void stopNow() {
    int jobNo = getJob().getJobId();
    try {
      logger.warnBoth("JOB_KILL_SWITCH", jobNo, job.getOracleSid());
      killSwitch();
      logger.warnBoth("JOB_THREAD_CLEAN", jobNo, job.getOracleSid());
    } catch (Exception e) {
      logger.errorBoth(e, "JOB_THREAD_ERR", jobNo,
                       job.getOracleSid(), e.getMessage());
      job.setDetails(lang.txt("JOB_THREAD_ERR", jobNo,
                              job.getOracleSid(), e.getMessage()));
    }
  }
}
