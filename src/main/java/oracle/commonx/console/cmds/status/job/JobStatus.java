/*
 * Builds a plain-text status report for one job by appending sections to one shared StringBuilder.
 * report adds the sections in a fixed order: the timing details, then the log and temp locations,
 * including per-host remote log directories cached on the job. Next comes a per-stage progress
 * list, and last a section the subclass supplies. Subclasses provide the job definition, the stage
 * log directory and that last section, which they write into sb themselves.
 */
package oracle.commonx.console.cmds.status.job;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commons.dispatcher.JobDefinitionWithStages;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.Directory;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Mark;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;
import oracle.upgrade.autoupgrade.ddbu.HostMeta;

public abstract class JobStatus<CONFIG extends CommonConfig, STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
    implements IReport {

  protected final JOB job;

  protected final CONFIG config;
  protected final UpgLogger logger;
  /**
   * Holds every section of the report and is never cleared, so a second report call appends all
   * sections again after the first.
   */
  protected final StringBuilder sb = new StringBuilder();
  /**
   * This stage is kept out of the list built from the job definition, but a mark for it is still
   * printed.
   */
  private final STAGE dispatchStage;
  private final CONTEXT hostMetaContext;
  private final Language lang = Language.getInstance();

  public JobStatus(final CONFIG config,
                   final JOB job,
                   final STAGE dispatchStage,
                   final CONTEXT hostMetaContext,
                   final UpgLogger logger) {
    this.config = config;
    this.job = job;
    this.logger = logger;
    this.dispatchStage = dispatchStage;
    this.hostMetaContext = hostMetaContext;
  }

  protected abstract Optional<JobDefinitionWithStages<?, ?, ?, STAGE, ?>> getJobDef();

  protected abstract Path getJobDirectoryPath();

  protected abstract void assembleStageProgress();

  private void assembleDetails() {
    // Any failure here, such as a null start time, is only logged, and the report goes on without
    // the details section.
    try {
      final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yy/MM/dd HH:mm:ss");
      final String startTime = job.getStartTime().format(formatter);
      // Minutes run from start to now even when the job has ended, and until truncates, so a start
      // 90.5 minutes ago gives 90.
      final long minutes = job.getStartTime().until(LocalDateTime.now(), ChronoUnit.MINUTES);
      String endTime;
      if (job.getEndTime() == null) {
        endTime = "N/A";
      } else {
        endTime = job.getEndTime().format(formatter);
      }
      sb.append(lang.txt("CSJS_M2", job.getJobId(), config.getSid(), startTime, minutes, endTime));
    } catch (final Exception e) {
      logger.warn(e.getMessage(), e);
    }
  }

  private void assembleLogs() {

    // requireNonNull sits outside any catch, so an unconfigured job directory ends report with an
    // exception; its parent is the first location printed.
    final Path file = Objects.requireNonNull(config.getPath(Directory.JOB_DIRECTORY));
    final Path stageLogs = getJobDirectoryPath();
    final StringBuilder remoteDirs = new StringBuilder();
    final Optional<List<HostMeta>> opcMeta = job.getFromCache(hostMetaContext);

    if (opcMeta.isPresent()) {
      final List<HostMeta> metas = opcMeta.get();
      for (final HostMeta meta : metas) {
        final String key = String.format("%s|%s,", meta.getHostname(), meta.getAuLogsDir());
        remoteDirs.append(key);
      }
      // Drops the trailing comma, so two hosts give "h1|/logs,h2|/logs"; with no cached list the
      // argument is an empty builder.
      if (remoteDirs.length() > 0) remoteDirs.deleteCharAt(remoteDirs.length() - 1);
    }

    sb.append(Constants.NEW_LINE).append(Constants.NEW_LINE)
        .append(
            lang.txt(
                "JOB_STATUS_LOGS_LOC",
                file.getParent().toAbsolutePath(),
                config.getPath(Directory.JOB_DIRECTORY),
                stageLogs,
                config.getPath(Directory.TEMP_DIR),
                remoteDirs))
        .append(Constants.NEW_LINE);
  }

  private void assembleStages() {
    final String stages = stageProgress();
    sb.append(Constants.NEW_LINE).append(lang.txt("CSJS_M3")).append(Constants.NEW_LINE).append(stages);
  }

  private String stageProgress() {
    // An absent job definition throws IllegalStateException, which nothing here catches, so report
    // fails.
    final JobDefinitionWithStages<?, ?, ?, STAGE, ?> jobDefinition =
        getJobDef().orElseThrow(IllegalStateException::new);
    final List<STAGE> allStages =
        jobDefinition.getStages().stream()
            .filter(stage -> stage != dispatchStage)
            .collect(Collectors.toList());
    final StringBuilder summary = new StringBuilder();
    // Each mark removes its stage, so the stages left are those with no mark; a mark without a
    // start time is removed yet printed nowhere.
    for (final Mark<STAGE> mark : job.getMarks()) {
      allStages.remove(mark.getStage());
      final Optional<LocalDateTime> startTime = mark.getStart();
      final Optional<LocalDateTime> endTime = mark.getEnd();
      if (!startTime.isPresent()) continue;

      if (endTime.isPresent()) {
        final long delta = startTime.get().until(endTime.get(), ChronoUnit.MINUTES);
        String fraction;
        // Whole minutes, truncated: 0 prints "<1 min" and 7 prints "7 min"; names are padded to 16
        // columns.
        if (delta < 1) fraction = "<1 min";
        else fraction = delta + " min";
        summary.append(String.format("\t%-16s %s", mark.getStage().name(), fraction));
      } else {
        // A started stage with no end shows the minutes so far after a "~", with the job's status
        // name in parentheses.
        final long delta = startTime.get().until(LocalDateTime.now(), ChronoUnit.MINUTES);
        summary.append(
            String.format("\t%-16s ~%d min (%s)", mark.getStage().name(), delta, job.getStatus().name()));
      }
      summary.append(Constants.NEW_LINE);
    }

    for (final STAGE stage : allStages) {
      summary.append(String.format("\t%-16s", stage.name()));
      summary.append(Constants.NEW_LINE);
    }

    return summary.toString();
  }

  @Override
  public String report() {
    // This order fixes the section order of the output, with the subclass section last.
    assembleDetails();
    assembleLogs();
    assembleStages();
    assembleStageProgress();
    return sb.toString();
  }
}
