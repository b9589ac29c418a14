/*
 * Periodic event that reapplies protections. Each run first sets the global ones through
 * SetProtection, then the per-job ones for every running job that is monitored, and skips the rest
 * with a debug message. It runs every 30 seconds; under EventLoop scheduling the first run comes
 * 45 seconds after it is added.
 */
package oracle.upgrade.autoupgrade.jobManager.aloop;

import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.security.SetProtection;

public class FilesProtector<JOB extends CommonJob<?,?,JOB>
> extends TimerEvent {
  private final SetProtection setProtection;
  private final JobsReporter<?, ?, JOB> reporter;
  private final Language lang = Language.getInstance();
  private final UpgLogger logger;

  public FilesProtector(CommonSettings<?, ?, ?> settings,
                        SetProtection setProtection,
                        JobsReporter<?, ?, JOB> reporter) {
    this.setProtection = setProtection;
    this.reporter = reporter;
    this.logger = settings.getLogger();
  }

  @Override
  public int timer() {
    return 30;
  }

  @Override
  public int initialDelay() {
    return 15;
  }

  @Override
  public void run() {
    // Global protections are set even when no job is running.
    setProtection.setGlobalProtections();
    for (JOB job: reporter.getRunningJobs()) {
      logger.debug(lang.entxt("JM_SETPROT", job.getJobId(), job.getOracleSid()));
      if (!job.isMonitored()) {
        logger.debug(lang.entxt("JM_SETPROT_SKIP",
                                job.getJobId(), job.getOracleSid()));
        continue;
      }
      setProtection.setJobProtections(job);
    }
  }
}
