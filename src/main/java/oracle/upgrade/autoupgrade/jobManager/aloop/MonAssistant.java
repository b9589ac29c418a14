/*
 * Periodic watchdog for jobs. Each run sets the message of scheduled jobs that are waiting to
 * start to the minutes left, then checks every running, monitored job for a stale last update. A
 * job whose last update is at least jobTimeoutThreshold minutes old is reported as hung once per
 * SID: the shared dbMonitorState entry for that SID is checked before the report and marked
 * hanging after it.
 */
package oracle.upgrade.autoupgrade.jobManager.aloop;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.CommonParameter;
import oracle.commons.pojo.Directory;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.jobManager.MonitorState;

public class MonAssistant<
       CONFIG extends CommonConfig,
       STAGE extends Enum<STAGE>,
       JOB extends CommonJob<STAGE,?, JOB>,
       SYSTEM_PARAMETER extends CommonParameter
     > extends TimerEvent {
  protected final Language lang = Language.getInstance();
  protected final UpgLogger logger;
  /** The jobTimeoutThreshold minutes after particular task
   * will be reported as hanged */
  private final int jobTimeoutThreshold;
  /** The interval between runs, in seconds. */
  private final int timer;
  /**
   * Shared with the caller and keyed by Oracle SID; reportHungJob expects an entry for the SID of
   * every job it reports.
   */
  private final Map<String, MonitorState<CONFIG, STAGE, JOB>> dbMonitorState;
  protected final CommonSettings<CONFIG, SYSTEM_PARAMETER, JOB> settings;
  protected final JobsReporter<STAGE, ?, JOB> jobsReporter;

  public MonAssistant(final CommonSettings<CONFIG, SYSTEM_PARAMETER, JOB> settings,
                      Map<String, MonitorState<CONFIG, STAGE, JOB>> dbMonitorState,
                      JobsReporter<STAGE, ?, JOB> jobsReporter,
                      SYSTEM_PARAMETER heartbeatRetries,
                      SYSTEM_PARAMETER heartbeatSleep
  ) {
    this.logger = settings.getLogger();
    this.dbMonitorState = dbMonitorState;
    this.settings = settings;
    this.jobTimeoutThreshold = settings.sysIntParam(heartbeatRetries);
    // The period is six heartbeat sleeps: a heartbeat sleep of 10 gives a run every 60 seconds.
    // With the 5-second initial delay, the first run comes 65 seconds after the event is added.
    this.timer = settings.sysIntParam(heartbeatSleep) * 6;
    this.jobsReporter = jobsReporter;
    logger.info(lang.entxt("START"));
  }

  @Override
  public int timer() {
    return this.timer;
  }

  @Override
  public int initialDelay() {
    return 5;
  }

  @Override
  public void run() {
    // handle scheduled jobs
    List<JOB> restoredJobs = jobsReporter.getRestoredJobs();
    for (JOB job : jobsReporter.getScheduledJobs()) {
      // Restored jobs are left out, so their message is not overwritten here.
      if (restoredJobs.contains(job)) continue;
      LocalDateTime now = LocalDateTime.now();
      LocalDateTime startTime = job.getStartTime();
      if (startTime == null) {
        logger.info(lang.entxt("JS_40", job.getJobId()));
        continue;
      }
      // report the minutes left until a pending, not stopped job starts
      if (startTime.compareTo(now) > 0 && job.getStatus() != Status.STOPPED) {
        job.setMessage(
            lang.entxt(
                "JS_39",
                now.until(startTime, ChronoUnit.MINUTES)
            )
        );
      }
    }
    // handle running jobs
    for (JOB job: jobsReporter.getRunningJobs()) {
      logger.info(lang.entxt("JM_START", job.getJobId(), job.getOracleSid()));
      if (!job.isMonitored()) {
        logger.info(lang.entxt("JM_SKIP", job.getJobId(), job.getOracleSid()));
        continue;
      }

      checkForHungJob(job);
    }
  }

  private void checkForHungJob(JOB job) {
    LocalDateTime lastUpdate = job.getLastUpdate();
    LocalDateTime cTime = LocalDateTime.now();
    long minutesPassed = lastUpdate.until(cTime, ChronoUnit.MINUTES);
    logger.info(lang.entxt("JM_JOB_INSPECTION",
        job.getJobId(),
        job.getOracleSid(),
        cTime,
        lastUpdate,
        minutesPassed
    ));

    // Whole minutes only: with a threshold of 10, an update 9 min 59 s ago is not hung yet, while
    // one 10 min 0 s ago is.
    if (minutesPassed >= jobTimeoutThreshold) {
      reportHungJob(job, minutesPassed);
    }
  }

  private void reportHungJob(JOB job, long minutesPassed) {
    // Once the SID is marked hanging, later runs return here and do not report it again.
    if (dbMonitorState.get(job.getOracleSid()).isHanging()) {
      return;
    }
    logger.info(lang.entxt("JM_HUNGJOB", job.getOracleSid()));

    // requireNonNull throws if no config matches the SID, and it does so before anything is
    // printed or the state is marked.
    CONFIG config =
        (CONFIG) Objects.requireNonNull(
            settings.findConfigFromSID(job.getOracleSid())
        );

    // The same report text goes to standard error and to the log as a warning.
    System.err.print(lang.txt("JM_HUNGJOB_REPORT",
                              job.getJobId(),
                              job.getOracleSid(),
                              job.getStageName(),
                              job.getOperationName(),
                              job.getStatusName(),
                              job.getMessage(),
                              config.getPath(Directory.JOB_DIRECTORY),
                              minutesPassed));

    logger.warn(lang.txt("JM_HUNGJOB_REPORT",
                         job.getJobId(),
                         job.getOracleSid(),
                         job.getStageName(),
                         job.getOperationName(),
                         job.getStatusName(),
                         job.getMessage(),
                         config.getPath(Directory.JOB_DIRECTORY),
                         minutesPassed));

    // Marked only after both reports, so an exception above leaves the SID unmarked and the job is
    // reported again on the next run.
    dbMonitorState.get(job.getOracleSid()).setHanging();
  }

}
