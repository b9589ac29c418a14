/*
 * Base for the steps that drive a job. Each update helper writes fields on the shared job object
 * and then calls setChangedAndNotify, which pulses the job, flags this Observable as changed and
 * notifies its observers. The observers are the JobsMonitor when one exists, plus any extra
 * observers supplied by the progress tracker. A progress event set before a notification is
 * cleared right after it, so getUpdateType reports PROGRESS only while an event is pending and JOB
 * otherwise. Context, cache and per-container data are also read and written through the job.
 */
package oracle.upgrade.autoupgrade.utils.schema;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Map;
import java.util.Observable;
import java.util.Optional;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.UtilityOptions;
import oracle.commons.config.Settings;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.IBackboneProgress;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commons.utils.progress.pojos.CommonProgressEvent;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;

public class CommonBackBone<STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends Observable
{
  protected final JOB job;
  protected final UpgLogger logger;
  protected final Language lang;
  public final IBackboneProgress<STAGE> progress;

  /**
   * The JobsMonitor is added, if present, before the progress tracker is built from this instance.
   * The tracker's own extra observers can only be added after it exists. The first progress event
   * carries the job's SID and the job id as text, so id 7 becomes "7".
   */
  protected CommonBackBone(final JOB job, final UpgLogger logger)
  {
    this.lang = Language.getInstance();
    this.job = job;
    this.logger = logger;
    final UtilityOptions<?, STAGE, CONTEXT> options = BootSettings.getOptions();
    JobsMonitor.getInstance().ifPresent(this::addObserver);
    this.progress = options.getBackboneProgress(this);
    this.progress.getAdditionalObservers().forEach(this::addObserver);
    this.progress.setProgressEvent(new CommonProgressEvent<>(job.getOracleSid(), Integer.toString(this.getJob().getJobId()), logger));
  }

  public final JOB getJob()
  {
    return job;
  }

  /**
   * Delegates to the job; most update helpers reach it directly or through setChangedAndNotify.
   */
  protected void pulse()
  {
    this.getJob().pulse();
  }

  protected void updateStage(final STAGE stage)
  {
    // Uses counter 0, giving marks like "X-0".
    this.updateStage(stage, 0);
  }

  /**
   * Records a mark named after the stage plus the counter, so updateStage(X, 2) adds "X-2" and
   * repeated visits to a stage get distinct trace names. It then sets operation to PREPARING and
   * status to RUNNING, and clears message, details and error details, all before one notification.
   */
  protected void updateStage(final STAGE stage, final int stageCnt)
  {
    // different marks to track unique names for trace
    this.getJob().addMark(stage, stage.name() + "-" + stageCnt);

    this.getJob().setStage(stage);
    this.getJob().setOperation(Operation.PREPARING);
    this.getJob().setStatus(Status.RUNNING);
    this.getJob().setMessage("");
    this.getJob().setDetails("");
    this.getJob().setErrorDetails("");
    setChangedAndNotify();
  }

  protected void updateOperation(final Operation operation)
  {
    this.getJob().setOperation(operation);
    setChangedAndNotify();
  }

  protected void updateStatus(final Status status)
  {
    this.getJob().setStatus(status);
    setChangedAndNotify();
  }

  protected void updateDetails(final String details)
  {
    this.getJob().setDetails(details);
    setChangedAndNotify();
  }

  protected void updateErrorDetails(final String errorDetails)
  {
    this.getJob().setErrorDetails(errorDetails);
    setChangedAndNotify();
  }

  protected void updateOperationAndStatus(final Operation operation, final Status status)
  {
    this.getJob().setOperation(operation);
    this.getJob().setStatus(status);
    setChangedAndNotify();
  }

  protected void updateOperationAndStatusAndMessage(final Operation operation, final Status status, final String message)
  {
    this.getJob().setOperation(operation);
    this.getJob().setStatus(status);
    this.getJob().setMessage(message);
    setChangedAndNotify();
  }

  protected void updateStatusAndMessage(final Status status, final String message)
  {
    this.getJob().setStatus(status);
    this.getJob().setMessage(message);
    setChangedAndNotify();
  }

  protected void updateMessage(final String message)
  {
    this.getJob().setMessage(message);
    setChangedAndNotify();
  }

  protected void updateMessageAndDetails(final String message, final String details)
  {
    this.getJob().setMessage(message);
    this.getJob().setDetails(details);
    setChangedAndNotify();
  }

  protected void updateAllFields(final STAGE stage, final Operation operation, final Status status, final String details)
  {
    this.getJob().setStage(stage);
    this.getJob().setOperation(operation);
    this.getJob().setStatus(status);
    this.getJob().setDetails(details);
    setChangedAndNotify();
  }

  /**
   * Setting the end time only pulses; observers are not notified.
   */
  protected void setJobEndTime()
  {
    this.getJob().setEndTime(LocalDateTime.now());
    this.pulse();
  }

  protected void resetJobEndTime()
  {
    this.getJob().setEndTime(null);
    this.pulse();
  }

  /**
   * Pulses twice: once here and again inside setChangedAndNotify.
   */
  protected void addJobContext(final String key, final String value)
  {
    logger.info(lang.entxt("ADDING_JOB_CONTEXT", key, value, this.getJob().getJobId()));
    this.getJob().addJobContext(key, value);
    this.pulse();
    this.setChangedAndNotify();
  }

  protected void addJobContext(final CONTEXT key, final String value)
  {
    this.addJobContext(key.name(), value);
  }

  protected void removeJobContext(final String key)
  {
    logger.info(lang.entxt("REMOVING_JOB_CONTEXT", key, this.getJob().getJobId()));
    this.getJob().removeJobContext(key);
    this.pulse();
    this.setChangedAndNotify();
  }

  protected void removeJobContext(final CONTEXT key)
  {
    this.removeJobContext(key.name());
  }

  /**
   * Unlike add and remove, the reset only pulses and sends no notification to observers.
   */
  protected void resetJobContext()
  {
    logger.info(lang.entxt("RESETTING_JOB_CONTEXT", this.getJob().getJobId()));
    this.getJob().resetJobContext();
    this.pulse();
  }

  protected Optional<String> getJobContext(final String key)
  {
    return this.getJob().getJobContext(key);
  }

  protected Optional<String> getJobContext(final CONTEXT key)
  {
    return this.getJobContext(key.name());
  }

  /**
   * The object is logged through toString, so a null object throws NullPointerException before
   * anything is cached.
   */
  protected void saveToCache(final CONTEXT key, final Object object)
  {
    logger.info(lang.entxt("ADDING_JOB_CONTEXT", key, object.toString(), this.getJob().getJobId()));
    this.getJob().saveToCache(key, object);
    this.pulse();
    this.setChangedAndNotify();
  }

  protected <T> Optional<T> getFromCache(final CONTEXT key)
  {
    return this.getJob().getFromCache(key);
  }

  protected void saveToConName(final String conName, final CONTEXT key, final Object object)
  {
    logger.info(lang.entxt("ADDING_DATA_TO_CONTEXT_DB", key, conName, this.getJob().getJobId()));
    this.getJob().saveToDB(conName, key, object);
    this.pulse();
    this.setChangedAndNotify();
  }

  protected <T> Optional<T> getFromConName(final String conName, final CONTEXT key)
  {
    return this.getJob().getFromDB(conName, key);
  }

  /**
   * Does not pulse or notify, unlike saveToConName.
   */
  protected void removeFromConName(final String conName, final CONTEXT key)
  {
    logger.info(lang.entxt("REMOVING_DATA_FROM_CONTEXT_DB", key, conName, this.getJob().getJobId()));
    this.getJob().removeFromDB(conName, key);
  }

  protected Map<String, String> getFullContext()
  {
    return this.getJob().getFullContextTable();
  }

  protected void addGrpName(final String conName, final String name)
  {
    logger.info(lang.entxt("ADDING_GRP", name, conName, this.getJob().getJobId()));
    this.getJob().addGrpName(conName, name);
    this.pulse();
    this.setChangedAndNotify();
  }

  protected void rmGrpName(final String conName)
  {
    logger.info(lang.entxt("REMOVING_GRP", conName, this.getJob().getJobId()));
    this.getJob().rmGrpName(conName);
    this.pulse();
    this.setChangedAndNotify();
  }

  protected void setEndMark()
  {
    this.getJob().setEndMark();
    setChangedAndNotify();
  }

  /**
   * Observable.notifyObservers only delivers when the changed flag is set, so setChanged must come
   * first. The progress event is nulled afterwards so that a later job-only update is not reported
   * as progress.
   */
  protected void setChangedAndNotify()
  {
    this.pulse();
    this.setChanged();
    this.notifyObservers();
    // clear progress event between calls
    this.progress.setProgressEvent(null);
  }

  /**
   * A job at its setup stage whose status is neither ERROR nor STOPPED is treated as a new start:
   * the message becomes START, the restored-context key is dropped and AUD_1 is logged. Anything
   * else is a resumption: operation and status return to PREPARING and RUNNING, error details are
   * cleared and AUD_2 is logged. Both paths mark the job as monitored.
   */
  protected void initializeJob(final CommonConfig config, final STAGE setupStage, final CONTEXT restoredContext, final UpgLogger jobLogger, final UpgLogger globalLogger)
  {
    final DeployMode deployMode = Settings.getInstance().getDepMode();
    if ((this.getJob().getStage() == setupStage) && // it is a new event
            !Arrays.asList(Status.ERROR, Status.STOPPED).contains(this.getJob().getStatus())) {
      this.updateMessage(lang.entxt("START"));
      this.removeJobContext(restoredContext);
      globalLogger.info(lang.entxt("AUD_1", config.getDbName(), deployMode.name()));
      jobLogger.info(lang.entxt("AUD_1", config.getDbName(), deployMode.name()));
    } else { // previous error
      this.updateOperationAndStatus(Operation.PREPARING, Status.RUNNING); // remove ERROR or STOPPED
      this.updateErrorDetails("");
      globalLogger.info(lang.entxt("AUD_2", config.getDbName(), deployMode.name()));
      jobLogger.info(lang.entxt("AUD_2", config.getDbName(), deployMode.name()));
    }
    this.getJob().setMonitored(true);
  }

  /**
   * Order matters here. updateStage sets status to RUNNING, so FINISHED must come after it. The
   * end time and end mark follow, each with its own pulse or notification.
   */
  protected void setJobSuccessful(final STAGE completedStage)
  {
    this.updateStage(completedStage);
    this.updateStatus(Status.FINISHED);
    this.setJobEndTime();
    this.setEndMark();
  }

  /**
   * The stage summary and the ending line go to the job logger before stopLogger is called, and
   * the global logger gets its ending line after that.
   */
  protected void finalJobLogging(final Map<Integer, JOB> jobsTable, final CommonConfig config, final UpgLogger jobLogger, final UpgLogger globalLogger)
  {
    Utilities.writeStageSummary(jobsTable, this.getJob().getJobId(), jobLogger);
    jobLogger.info(lang.entxt("ENDING_DISPATCHER", config.getDbName()));
    jobLogger.stopLogger();
    globalLogger.info(lang.entxt("ENDING_DISPATCHER", config.getDbName()));
  }

  public UpdateType getUpdateType()
  {
    return this.progress.getProgressEvent() != null ? UpdateType.PROGRESS : UpdateType.JOB;
  }
}
