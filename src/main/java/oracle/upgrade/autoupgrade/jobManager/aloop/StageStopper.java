/*
 * Aborts running jobs that stay too long in one stage. A subclass supplies per-stage limits in
 * minutes. Every 60 seconds, each running job's marks for its current stage are measured from
 * start to end, or to now if still open. A job over the limit gets an abort command put on the
 * shared command queue.
 */
package oracle.upgrade.autoupgrade.jobManager.aloop;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.CommonParameter;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Mark;

public abstract class StageStopper<
    SYSTEM_PARAMETER extends CommonParameter,
    STAGE extends Enum<STAGE>
  > extends TimerEvent {

  /**
   * Filled once in the constructor; a stage that is missing here or mapped to UNLIMITED is never
   * checked.
   */
  private final Map<STAGE, Integer> thresholds = new LinkedHashMap<>();
  protected final CommonSettings<?, SYSTEM_PARAMETER, ?> settings;
  private final JobsReporter<STAGE, ?, ?> jobsReporter;
  private final BlockingQueue<String> cmdQueue;
  protected final int UNLIMITED = -1;
  private final UpgLogger logger;

  public StageStopper(CommonSettings<?, SYSTEM_PARAMETER, ?> settings,
                      JobsReporter<STAGE, ?, ?> jobsReporter,
                      BlockingQueue<String> cmdQueue) {
    this.settings = settings;
    this.jobsReporter = jobsReporter;
    this.cmdQueue = cmdQueue;
    this.logger = settings.getLogger();
    // Called from this constructor, so it runs before any field initializer of the subclass;
    // settings is assigned first so implementations can read it.
    populateThresholds(thresholds);
  }


  protected abstract void populateThresholds(Map<STAGE, Integer> thresholds);

  protected abstract String getSysIntParamName(STAGE stage);

  @Override
  public int timer() {
    return 60;
  }


  @Override
  public void run() {
    // Iterates over a copy, so changes to the reporter's list do not disturb this loop.
    for (CommonJob<STAGE, ?, ?> job: new ArrayList<>(jobsReporter.getRunningJobs())) {
      STAGE stage = job.getStage();
      if (thresholds.getOrDefault(stage, UNLIMITED) == UNLIMITED) {
        continue;
      }
      int maxMinutesInThisStage = thresholds.get(stage);
      List<Mark<STAGE>> marks = job.getMarks();
      for (Mark<STAGE> mark: marks) {
        if (mark.getStage() != stage) {
          continue;
        }
        Optional<LocalDateTime> startTime = mark.getStart();
        Optional<LocalDateTime> endTime = mark.getEnd();
        if (!startTime.isPresent()) {
          continue;
        }
        // Whole minutes: with a limit of 30, a mark started at 10:00 with no end is over the limit
        // at 10:30. An abort is then queued on each run that still finds the job running in that
        // stage, and once for every matching mark.
        if (startTime.get()
            .until(endTime.orElse(LocalDateTime.now()), ChronoUnit.MINUTES)
            >= maxMinutesInThisStage
        ) {
          logger.errorBoth("SS_1",
                           job.getJobId(), job.getOracleSid(),
                           stage.name(), maxMinutesInThisStage
                          );
          logger.errorBoth("SS_2", stage.name(), getSysIntParamName(stage));
          try {
            // put blocks while the queue is full; an interrupt is ignored and that command is not
            // sent.
            cmdQueue.put("abort -job " + job.getJobId());
          } catch (InterruptedException ignored) { }
        }
      }
    }
  }
}
