package oracle.commonx.console.cmds;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;

/**
 * Exit queued by the utility itself when the jobs can't go on (the jobs could not be started, nothing
 * is left to restore): the summary is shown and the utility ends at once with a failing status, without
 * asking the user.
 */
public class FatalExit<CONFIG extends CommonConfig, JOB extends CommonJob<?, ?, JOB>> extends Exit<CONFIG, JOB> {

  public FatalExit(final List<ScheduledExecutorService> pools,
                   final List<Thread> threads,
                   final UpgLogger logger,
                   final Map<Integer, TaskState> restoreQueue,
                   final Map<Integer, TaskState> abortQueue,
                   final CommonSettings<CONFIG, ?, JOB> settings,
                   final JobsReporter<?, ?, JOB> jobsReporter) {
    super(pools, threads, logger, restoreQueue, abortQueue, settings, jobsReporter);
  }

  /** Set when a fatal exit ran: the utility then ends with a failing status */
  private static final AtomicBoolean RAN = new AtomicBoolean();

  @Override
  public void execute() {
    RAN.set(true);
    super.execute();
  }

  /**
   * @return whether a fatal exit ran since the last call
   */
  public static boolean ran() {
    return RAN.getAndSet(false);
  }

  @Override
  protected StringBuilder summaryDeferLogging() {
    return new StringBuilder();
  }

  @Override
  protected StringBuilder printAdditionalInfo() {
    return new StringBuilder();
  }

  /**
   * The utility can't go on: nothing to confirm.
   */
  @Override
  public boolean requireConfirmation() {
    return false;
  }
}
