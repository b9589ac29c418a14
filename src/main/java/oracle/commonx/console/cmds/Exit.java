/*
 * Runs the console exit command. The constructor takes job counts from the jobs reporter once.
 * execute prints and logs a final summary, deletes a global credential on Windows, shuts down the
 * given pools and threads, and reapplies protections through the jobs monitor when it offers them.
 * requireConfirmation and question let a caller ask the user first, with warnings about restore or
 * abort tasks still running. Subclasses supply two blocks of the deploy-mode summary.
 */
package oracle.commonx.console.cmds;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Predicate;

import oracle.commons.config.CommonSettings;
import oracle.commons.config.Settings;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.Directory;
import oracle.commons.utils.errors.WIN102;
import oracle.commonx.io.StdUtil;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;
import oracle.commonx.windows.credentials.WindowsGlobalCredentialsDeleter;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;

/**
 * @description Abstract class for Exit Command
 */
public abstract class Exit<CONFIG extends CommonConfig, JOB extends CommonJob<?, ?, JOB>>
        extends Cmd {
  protected final Language lang = Language.getInstance();
  private final List<ScheduledExecutorService> pools;
  private final List<Thread> threads;
  /**
   * True when every job was aborted, which includes the case of zero jobs, since 0 equals 0.
   */
  private final boolean allJobsAreAborted;
  /**
   * Counts pending jobs plus failed jobs, e.g. 2 pending and 1 failed give 3, so failed jobs also
   * trigger the exit warnings.
   */
  private final int pendingJobs;
  protected final UpgLogger logger;
  /**
   * Only the done flag of each value is read, in question, to count unfinished restore or abort
   * tasks.
   */
  private final Map<Integer, TaskState> restoreQueue;
  private final Map<Integer, TaskState> abortQueue;
  protected final CommonSettings<CONFIG, ?, JOB> settings;
  protected final JobsReporter<?, ?, JOB> jobsReporter;
  private final boolean isDeploy;

  public Exit(final List<ScheduledExecutorService> pools,
              final List<Thread> threads,
              final UpgLogger logger,
              final Map<Integer, TaskState> restoreQueue,
              final Map<Integer, TaskState> abortQueue,
              final CommonSettings<CONFIG, ?, JOB> settings,
              final JobsReporter<?, ?, JOB> jobsReporter) {
    this.pools = pools;
    this.threads = threads;
    this.logger = logger;
    this.restoreQueue = restoreQueue;
    this.abortQueue = abortQueue;
    this.settings = settings;
    this.jobsReporter = jobsReporter;
    // These counts are taken once, so pendingJobs and allJobsAreAborted keep the reporter state at
    // construction, while the summary and running-job check query the reporter again later.
    final int totalJobs = jobsReporter.getAllJobs().size();
    final int abortedJobs = jobsReporter.getAbortedJobs().size();
    final int finishedWithError = jobsReporter.getFailedJobs().size();
    this.pendingJobs = jobsReporter.getPendingJobs().size() + finishedWithError;
    this.allJobsAreAborted = totalJobs == abortedJobs;
    this.isDeploy = settings.getDepMode().isDeploy();
  }

  protected abstract StringBuilder summaryDeferLogging();

  protected abstract StringBuilder printAdditionalInfo();

  @Override
  public void execute() {
    // The summary is written before coreExit interrupts pools and threads, so it reflects the jobs
    // before shutdown starts.
    this.summaryInfoSection();
    if (Constants.IS_WINDOWS) {
      deleteGlobalWindowsCredential();
    }
    this.coreExit();
  }

  /**
   * Only WIN102 is caught and logged, so a failed credential removal of that kind still lets
   * execute go on to coreExit.
   */
  protected void deleteGlobalWindowsCredential() {
    WindowsGlobalCredentialsDeleter<CONFIG, JOB> wcd = new WindowsGlobalCredentialsDeleter<>(this.settings, this.logger);
    try {
      wcd.validateAndDelete();
    } catch (WIN102 e) {
      this.logger.errorBoth(e, "RGWC_ERROR");
    }
  }

  /**
   * Decide whether or not ask for a confirmaion from the user decision.
   *
   * @return a boolean value expressing the need of the confirmation
   */
  @Override
  public boolean requireConfirmation() {
    // Confirmation is needed for pending or failed jobs only in deploy mode, or for any job
    // running right now; e.g. a non-deploy run with 3 failed jobs and none running exits without
    // asking.
    final boolean pendingJobsInDeployMode = this.pendingJobs > 0 && this.settings.getDepMode().isDeploy();
    final boolean runningJobs = this.jobsReporter.getRunningJobs().size() > 0;
    return pendingJobsInDeployMode || runningJobs;
  }

  @Override
  public String question() {

    // A task counts as in progress while isDone is false; each map is counted separately.
    final Predicate<TaskState> predicate = taskState -> !taskState.isDone();

    long restoreInProgress =
            this.restoreQueue.entrySet().stream().filter(e -> predicate.test(e.getValue())).count();

    long abortInProgress =
            this.abortQueue.entrySet().stream().filter(v -> predicate.test(v.getValue())).count();

    String text = "";
    if (restoreInProgress > 0) {
      // Each warning goes both into the returned question text and to the log, in English and
      // localized form.
      StdUtil.println();
      if (restoreInProgress == 1) {
        text = text + this.lang.txt("CONSOLE_WARN_1_SINGULAR") + Constants.NEW_LINE;
        this.logger.warn(this.lang.entxt("CONSOLE_WARN_1_SINGULAR"), this.lang.txt("CONSOLE_WARN_1_SINGULAR"));
      } else {
        text = text + this.lang.txt("CONSOLE_WARN_1", restoreInProgress) + Constants.NEW_LINE;
        this.logger.warn(this.lang.entxt("CONSOLE_WARN_1", restoreInProgress),
                this.lang.txt("CONSOLE_WARN_1", restoreInProgress));
      }
    }

    if (abortInProgress > 0) {
      StdUtil.println();
      if (abortInProgress == 1) {
        text = text + this.lang.txt("CONSOLE_WARN_2_SINGULAR") + Constants.NEW_LINE;
        this.logger.warn(this.lang.entxt("CONSOLE_WARN_2_SINGULAR"), this.lang.txt("CONSOLE_WARN_2_SINGULAR"));
      } else {
        text = text + this.lang.txt("CONSOLE_WARN_2", abortInProgress) + Constants.NEW_LINE;
        this.logger.warn(this.lang.entxt("CONSOLE_WARN_2", abortInProgress),
                this.lang.txt("CONSOLE_WARN_2", abortInProgress));
      }
    }

    // Only exactly one pending job uses the singular text; zero falls through to the plural text
    // with a count of 0.
    if (this.pendingJobs == 1) {
      return text + this.lang.txt("CONSOLE_EXIT_WARN_SINGULAR");
    }

    return text + this.lang.txt("CONSOLE_EXIT_WARN_PLURAL", this.pendingJobs);
  }

  protected void coreExit() {
    // The EXIT message is printed only when all jobs were aborted or some are pending or failed;
    // otherwise shutdown is silent.
    if (this.allJobsAreAborted || this.pendingJobs > 0) {
      StdUtil.println(this.lang.txt("EXIT"));
    }

    // Pools are stopped with shutdownNow, which tries to interrupt their running tasks, then the
    // plain threads are interrupted; null, already shut down or dead entries are skipped.
    this.interruptPools();
    this.interruptThreads();

    // Runs only when the monitor supplies a protection helper: global protections first, then each
    // job, with its id logged.
    JobsMonitor.getInstanceOrElse().getSetProtection().ifPresent(setProtection -> {
      setProtection.setGlobalProtections();
      for (final JOB job : this.jobsReporter.getAllJobs()) {
        this.logger.info(this.lang.entxt("JMX_4", job.getJobId()));
        setProtection.setJobProtections(job);
      }
    });
  }

  protected void summaryInfoSection() {
    final StringBuilder finalSummary = new StringBuilder();

    // The three summary forms exclude each other, and system restore wins over deploy mode; failed
    // and aborted counts are added into one number.
    if (this.settings.isSystemRestore()) {
      finalSummary
              .append(this.lang
                      .txt("FINAL_SUMMARY_INFO_RESTORE", this.jobsReporter.getAllJobs().size(),
                              this.jobsReporter.getRestoredJobs().size(),
                              this.jobsReporter.getFailedJobs().size() + this.jobsReporter.getAbortedJobs().size()))
              .append(Constants.NEW_LINE);
    } else if (this.isDeploy) {
      finalSummary
              .append(this.lang.txt("FINAL_SUMMARY_INFO_DEPLOY", this.jobsReporter.getAllJobs().size(),
                      this.jobsReporter.getFinishedJobs().size(),
                      this.jobsReporter.getFailedJobs().size() + this.jobsReporter.getAbortedJobs().size(),
                      this.jobsReporter.getRestoredJobs().size(), this.jobsReporter.getPendingJobs().size()))
              .append(Constants.NEW_LINE);
    } else {
      finalSummary.append(
              this.lang.txt("FINAL_SUMMARY_INFO_GENERAL", this.jobsReporter.getAllJobs().size(),
                      this.jobsReporter.getFinishedJobs().size(),
                      this.jobsReporter.getFailedJobs().size() + this.jobsReporter.getAbortedJobs().size()))
              .append(Constants.NEW_LINE);
    }
    if (!this.jobsReporter.getFailedJobs().isEmpty()) {
      finalSummary.append(this.lang.txt("FINAL_FAILED_JOBS", summaryJobs(this.jobsReporter.getFailedJobs())));
    }

    if (!this.jobsReporter.getPendingJobs().isEmpty()) {
      finalSummary.append(this.lang.txt("FINAL_PENDING_JOBS", summaryJobs(this.jobsReporter.getPendingJobs())));
    }

    // Additional info, drop queries and deferred logging are added only in deploy mode with at
    // least one finished job.
    if (!this.jobsReporter.getFinishedJobs().isEmpty() && this.isDeploy) {
      finalSummary.append(printAdditionalInfo()).append(summaryDropGRP()).append(summaryDeferLogging());
    }

    // The report paths are mentioned only when both the HTML and the text status files exist.
    String logDir = Settings.getInstance().getGlobalLogsDir() + Constants.FILE_SEP + Directory.STATUS_DIR.val();
    final String statusHtmlFile =
            logDir + Constants.FILE_SEP + "status.html";
    final String statusTxtFile =
            logDir + Constants.FILE_SEP + "status.log";
    Path statusHtml = Paths.get(statusHtmlFile);
    Path statusTxt = Paths.get(statusTxtFile);
    if (Files.exists(statusHtml) && Files.exists(statusTxt)) {
      finalSummary.append(Constants.NEW_LINE)
              .append(this.lang.txt("SUMMARY_REPORT_INFO", statusHtmlFile, statusTxtFile));
    }
    // The hint that uses the config file path appears whenever at least one job failed.
    if (!this.jobsReporter.getFailedJobs().isEmpty()) {
      finalSummary.append(Constants.NEW_LINE)
              .append(this.lang.txt("SUMARRY_ZIP", this.settings.getConfigFilePath()));
    }
    StdUtil.println(finalSummary.toString());
    this.logger.info(finalSummary.toString());
  }

  /**
   * Builds SQL hints for finished in-place upgrade jobs that have a group name. The map is keyed
   * by SID, so a later job with the same SID replaces an earlier one, and HashMap gives no fixed
   * output order.
   */
  private StringBuilder summaryDropGRP() {
    StringBuilder sb = new StringBuilder();
    Map<String, String> mapGRP = new HashMap<>();
    for (JOB job : this.jobsReporter.getFinishedJobs()) {
      CONFIG upgcfg = this.settings.findConfigFromSID(job.getOracleSid());
      if (!upgcfg.getCommonWorkOption().isInPlaceUpgrade()) {
        continue;
      }
      String grpName = job.getGrpName(upgcfg);
      if (grpName != null) {
        mapGRP.put(job.getOracleSid(), grpName);
      }

    }
    if (!mapGRP.isEmpty()) {
      sb.append(Constants.NEW_LINE);
      sb.append(this.lang.txt("FINAL_DROP_GRP")).append(Constants.NEW_LINE);
      mapGRP.forEach((jobDBName, grpName) -> sb.append(this.lang.txt("QUERY_DROP_GRP", jobDBName, grpName))
              .append(Constants.NEW_LINE));

    }
    return sb;
  }

  /**
   * Writes one line per job, e.g. "Job 12", the lowercased localized FOR text, then the SID; an
   * empty list yields an empty builder.
   */
  private StringBuilder summaryJobs(final List<JOB> jobs) {
    StringBuilder sb = new StringBuilder();
    for (JOB job : jobs) {
      sb.append("Job").append(" ").append(job.getJobId()).append(" ")
              .append(this.lang.txt("FOR").toLowerCase()).append(" ").append(job.getOracleSid())
              .append(Constants.NEW_LINE);
    }
    return sb;
  }

  private void interruptThreads() {
    for (final Thread thread : this.threads) {
      if (thread != null && thread.isAlive()) {
        thread.interrupt();
      }
    }
  }

  private void interruptPools() {
    for (ScheduledExecutorService pool : this.pools) {
      if (pool != null && !pool.isShutdown()) {
        pool.shutdownNow();
      }
    }
  }
}
