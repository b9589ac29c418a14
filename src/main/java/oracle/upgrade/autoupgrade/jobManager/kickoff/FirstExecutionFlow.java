package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import oracle.commons.config.CommonSettings;
import oracle.commons.jobManager.JobManagerUtils;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.utils.schema.Parameters;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;

/**
 * Starts the jobs of a configuration that runs for the first time: each database of the
 * configuration gets a new job number, its directories, its job and its dispatcher, which is
 * scheduled for the start time the configuration asks for.
 *
 * @param <CONFIG> configuration of a job
 * @param <JOB> the job
 */
public abstract class FirstExecutionFlow<CONFIG extends CommonConfig, JOB extends CommonJob<?, ?, JOB>>
        implements AbstractFlow {
    /**
     * Number of the first job of the first run of a configuration.
     */
    static final int FIRST_JOB_ID = 100;
    private static final String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";

    protected final Language lang = Language.getInstance();
    protected final CommonSettings<CONFIG, ?, JOB> settings;
    protected final UpgLogger logger;
    protected final ScheduledExecutorService scheduler;
    protected final Map<String, AbstractJob> jobs;

    public FirstExecutionFlow(CommonSettings<CONFIG, ?, JOB> settings, UpgLogger logger,
            ScheduledExecutorService scheduler, Map<String, AbstractJob> jobs) {
        this.settings = settings;
        this.logger = logger;
        this.scheduler = scheduler;
        this.jobs = jobs;
    }

    /**
     * Creates the dispatcher that runs a job.
     */
    protected abstract AbstractJob createJob(CONFIG config, JOB currentJob);

    /**
     * Creates a job and adds it to the jobs table.
     */
    protected abstract JOB createAddJob(CONFIG config, int jobid);

    /**
     * Sets the directories of a job in its configuration.
     */
    protected abstract void addPaths(CONFIG config, int jobId, CommonSettings<CONFIG, ?, JOB> settings);

    /**
     * Lets the utility change the delay before a job starts.
     */
    protected abstract long adjustDelayBasedOnRuntime(TimeRecord record, CONFIG config);

    @Override
    public void executeWorkFlow() {
        int jobId = readLastJobId() + 1;
        for (final CONFIG config : settings.getConfigEntries()) {
            addPaths(config, jobId, settings);
            JobManagerUtils.createDirTree(config);
            final JOB job = createAddJob(config, jobId);
            final TimeRecord record = calculateTimeRecord(config.getStartTime());
            final long delay = adjustDelayBasedOnRuntime(record, config);
            job.setStartTime(LocalDateTime.now().plusSeconds(delay));
            final AbstractJob dispatcher = createJob(config, job);
            dispatcher.setFuture(scheduler.schedule(dispatcher, delay, TimeUnit.SECONDS));
            jobs.put(config.getSid().toLowerCase(), dispatcher);
            logger.info(lang.entxt("JM_26", jobId, delay));
            writeLastJobId(jobId);
            jobId++;
        }
        // a later run of the same configuration picks the jobs up with these settings
        JobManagerUtils.saveSettings();
    }

    /**
     * Works out when a job starts from the start time of its configuration: {@code NOW}, a delay
     * such as {@code +1h30m}, or a date as {@code dd/MM/yyyy HH:mm:ss}. A time in the past starts
     * the job at once.
     *
     * @param startTime the start time of the configuration
     * @return the delay in seconds and the time it leads to
     */
    static TimeRecord calculateTimeRecord(String startTime) {
        return calculateTimeRecord(startTime, LocalDateTime.now());
    }

    /**
     * As {@link #calculateTimeRecord(String)}, from the given time instead of now: the time a job whose
     * start was not delayed was created, for the start time of its configuration.
     *
     * @param startTime the start time of the configuration
     * @param now       the time a delay counts from
     * @return the delay in seconds and the time it leads to
     */
    public static TimeRecord calculateTimeRecord(String startTime, LocalDateTime now) {
        if (startTime == null || startTime.equalsIgnoreCase("NOW") || startTime.equals("N/A")) {
            return TimeRecord.newInstance(0, now);
        }
        final Matcher matcher = CommonConfigUtils.startTimePattern().matcher(startTime);
        if (matcher.find()) {
            long minutes = toMinutes(matcher.group(1), matcher.group(2));
            if (matcher.group(3) != null && matcher.group(4) != null) {
                minutes += toMinutes(matcher.group(3), matcher.group(4));
            }
            return TimeRecord.newInstance(TimeUnit.MINUTES.toSeconds(minutes), now.plusMinutes(minutes));
        }
        try {
            final LocalDateTime at = LocalDateTime.parse(startTime, DateTimeFormatter.ofPattern(DATE_FORMAT));
            final long seconds = Math.max(0, now.until(at, ChronoUnit.SECONDS));
            return TimeRecord.newInstance(seconds, seconds == 0 ? now : at);
        } catch (DateTimeParseException e) {
            return TimeRecord.newInstance(0, now);
        }
    }

    private static long toMinutes(String part, String unit) {
        final long number = Long.parseLong(part.substring(0, part.length() - 1));
        return unit.equalsIgnoreCase("h") ? TimeUnit.HOURS.toMinutes(number) : number;
    }

    /**
     * The file that keeps the number of the last job created with this configuration, so that
     * every run numbers its jobs after the ones before it.
     */
    private Path getJobsIndexFile() {
        return Paths.get(settings.getConfigFilesBase(), Parameters.JOBS_INDEX.val());
    }

    private int readLastJobId() {
        final Path index = getJobsIndexFile();
        if (Files.isReadable(index)) {
            try {
                final String text = new String(Files.readAllBytes(index), StandardCharsets.UTF_8).trim();
                return Math.max(Integer.parseInt(text), FIRST_JOB_ID - 1);
            } catch (IOException | NumberFormatException e) {
                logger.warn(e.getMessage(), e);
            }
        }
        return FIRST_JOB_ID - 1;
    }

    private void writeLastJobId(int jobId) {
        try {
            Files.write(getJobsIndexFile(), String.valueOf(jobId).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
        }
    }
}
