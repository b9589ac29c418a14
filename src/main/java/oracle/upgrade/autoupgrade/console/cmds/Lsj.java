package oracle.upgrade.autoupgrade.console.cmds;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import oracle.commons.boot.BootSettings;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.io.StdUtil;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.lang.Language;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;

public final class Lsj<JOB extends CommonJob<?, ?, JOB>> extends Cmd {
    private final List<JOB> running;
    private final List<JOB> scheduled;
    private final Map<Integer, JOB> jobsTable;
    private final TableBuilder<JOB> tableBuilder = new TableBuilder<>();
    private final String cmd;

    private final Language lang = Language.getInstance();

    /**
     * the lsj command has multiple flags to allow different behavior. i.e. "-n 5", this command will only list 5 jobs
     *
     * @param cmd the command line entered by the user
     */
    public Lsj(final String cmd, final JobsReporter<?, ?, JOB> jobsReporter) {
        this.cmd = cmd;

        this.jobsTable = jobsReporter.getJobsTable();
        this.running = jobsReporter.getRunningJobs();
        this.scheduled = jobsReporter.getScheduledJobs();
    }



    /**
     * generate jobs to output filtering by the command
     * @return list of jobs to output
     */
    private List<JOB> getFilteredJobs() {

        // get a predicate to filter the jobs
        final Predicate<JOB> filterPredicate = this.getFilterPredicate();

        return this.jobsTable.values().stream()
                .filter(filterPredicate)
                .limit(this.getMaxListCount())
                .collect(Collectors.toList());
    }



    /**
     * the 'lsj' command allows different filters, for example: run, error, etc.
     * this method check for them and create a method to filter the jobs table
     * @return the predicate, or if no valid filter is found, return a predicate that always returns true
     */
    private Predicate<JOB> getFilterPredicate() {
        if (this.cmd.contains("-r")) {
            return job -> job.getStatus() == Status.RUNNING;

        } else if (this.cmd.contains("-e")) {
            return job -> job.getStatus() == Status.ERROR;

        } else {
            return BootSettings.getOptions().getLsjStageFilterEnum(this.cmd)
                    .map(stage -> (Predicate<JOB>) job -> job.getStage() == stage)
                    .orElseGet(() -> job -> true);  // this predicate will always return true
        }
    }



    /**
     * check for the lsj "-n" flag which limits the number of jobs
     * @return the passed number of jobs, or the number of jobs in the table
     */
    private int getMaxListCount() {
        if (this.cmd.contains("-n")) {
            return Integer.parseInt(this.cmd.split(" ")[this.cmd.split(" ").length - 1]);
        }

        return this.jobsTable.size();
    }



    private void buildJobsTable() {
        this.tableBuilder.addColumn(this.lang.txt("TB_JOBID"), CommonJob::getJobId);
        this.tableBuilder.addColumn(this.lang.txt("TB_DBNAME"), CommonJob::getOracleSid);
        this.tableBuilder.addColumn(this.lang.txt("TB_STAGE"), CommonJob::getStageName);
        this.tableBuilder.addColumn(this.lang.txt("TB_OPERATION"), CommonJob::getOperationName);
        this.tableBuilder.addColumn(this.lang.txt("TB_STATUS"), CommonJob::getStatusName);

        this.tableBuilder.addColumn(this.lang.txt("TB_START_TIME"),  this::startTime);

        this.tableBuilder.addColumn(this.lang.txt("TB_UPDATED"), this::updateTime);

        this.tableBuilder.addColumn(this.lang.txt("TB_MESSAGE"), this::message);
    }



    /**
     * give a right format to the job start time to display to the user
     * display "MMM-dd HH:mm:ss" when the job is scheduled to run
     * or "MMM-dd HH:mm" if the job started on an earlier day
     * or "HH:mm:ss" otherwise
     * @param job the job
     * @return the message to display
     */
    private String startTime(final JOB job) {
        LocalDateTime startTime;
        if (job.getStartTime() == null) startTime = LocalDateTime.now();
        else startTime = job.getStartTime();

        DateTimeFormatter formatter;
        if (this.scheduled.contains(job)) {
            formatter = DateTimeFormatter.ofPattern("MMM-dd HH:mm:ss");
        } else if (startTime.toLocalDate().isBefore(LocalDateTime.now().toLocalDate())) {
            formatter = DateTimeFormatter.ofPattern("MMM-dd HH:mm");
        } else {
            formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
        }

        return startTime.format(formatter);
    }



    /**
     * put indicators that a job is stuck accordingly to how long it is running without update
     * @param job the job
     * @return the message related to the last time the job was updated, or an empty string if the job is not running
     */
    private String updateTime(final JOB job) {
        // if the job is not running, don't show anything
        if (!this.running.contains(job)) return "";

        final long seconds = job.getLastUpdate().until(LocalDateTime.now(), ChronoUnit.SECONDS);

        final String secondTag;
        if (seconds <= 120) {
            // last update at most 120s (2min) ago
            secondTag = String.valueOf(seconds);

        } else if (seconds <= 180) {
            // last update more than 120s (2min) but at most 180s (3min) ago
            secondTag = "!" + seconds;

        } else if (seconds <= 300) {
            // last update more than 180s (3min) but at most 300s (5min) ago
            secondTag = "!!" + seconds;

        } else {
            // last update more than 300s (5min) ago
            secondTag = "!!!" + seconds;
        }

        return this.lang.txt("JS_41", secondTag);
    }



    /**
     * put the job message if the job is not scheduled, or if the job is scheduled,
     * inform how much time left until it starts
     * @param job the job
     * @return the message to be displayed to the user
     */
    private String message(final JOB job) {
        if (!this.scheduled.contains(job)) {
            return job.getMessage();
        }

        LocalDateTime time;
        if (job.getStartTime() == null) {
            time = LocalDateTime.now();
        } else {
            time = job.getStartTime();
        }

        final long minutes = LocalDateTime.now().until(time, ChronoUnit.MINUTES);

        return this.lang.txt("JS_39", minutes);
    }



    @Override
    public void execute() {
        StdUtil.println(this.getLsjOutput());
    }



    String getLsjOutput() {
        if (this.jobsTable.size() == 0) return this.lang.txt("LSJ_1") + Constants.NEW_LINE;

        // build the table of jobs to be displayed to user
        this.buildJobsTable();

        // get the list of jobs to be outputted
        final List<JOB> jobsToList = this.getFilteredJobs();

        // generate the jobs tables and return a message about total jobs
        return  this.tableBuilder.createString(jobsToList) + Constants.NEW_LINE +
                this.lang.txt("LSJ_3", jobsToList.size()) + Constants.NEW_LINE;
    }
}
