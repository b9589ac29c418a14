package oracle.upgrade.autoupgrade.console.cmds;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.boot.ContextMapper;
import oracle.commons.jobManager.JobManagerUtils;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.io.StdUtil;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.gears.ConsoleCommand;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;

public abstract class Proceed<JOB extends CommonJob<?, ?, JOB>> extends Cmd {

    protected final Language lang = Language.getInstance();

    private final String command;
    private final Map<String, AbstractJob> dispatchersTable;
    private final Map<Integer, JOB> jobsTable;
    private final List<JOB> scheduled;
    private final ScheduledExecutorService scheduler;
    private final UpgLogger logger;

    public Proceed(final String cmd,
                   final UpgLogger logger,
                   final Map<String, AbstractJob> dispatchersTable,
                   final JobsReporter<?, ?, JOB> jobsReporter,
                   final ScheduledExecutorService scheduler) {
        this.command = cmd;

        this.dispatchersTable = dispatchersTable;
        this.jobsTable = jobsReporter.getJobsTable();
        this.scheduled = jobsReporter.getScheduledJobs();

        this.scheduler = scheduler;
        this.logger = logger;
    }



    /**
     * since each different utility has its own logic to wheter about the stage and status of the utility
     * it needs to be open to extension
     * @param scheduled the list of scheduled jobs
     * @param job the job to be proceeded
     * @return TRUE if the job can be proceeded, false otherwise
     */
    protected abstract boolean validateStageAndState(final List<JOB> scheduled, final JOB job);



    @Override
    public void execute() {

        // get jobId by parsing arguments
        final Pattern pattern = Pattern.compile(ConsoleCommand.PROCEED.getRegex());
        final Matcher matcher = pattern.matcher(this.command);

        if (!matcher.matches()) return;

        final int jobNo = Integer.parseInt(matcher.group(1));

        // check if jobId exists in current session
        final JOB job = this.jobsTable.get(jobNo);
        if (job == null) {
            // jobNo doesn't exist (not created or cleared from the list)
            StdUtil.errPrintln(this.lang.entxt("PROCEED_JOBNO_ERROR", jobNo));
            return;
        }

        // the job needs to be scheduled and not running
        // if it is not scheduled or is running, raise an error and exit
        if (!this.validateStageAndState(this.scheduled, job)) return;

        // check if we are releasing a wait command
        final Optional<String> waitSignalValue = job.getJobContext(ContextMapper.getCommonContext(ContextMapper.CommonContext.wait_signal));

            /*
             * If there is a wait signal set, we are waiting and do no have a date parameter
             * we release the job and exit before parsing the time
             */
        if (waitSignalValue.isPresent() && "WAITING".equals(waitSignalValue.get())) {
            if (this.command.contains("-newStartTime")) {
                StdUtil.errPrintln(this.lang.entxt("PROCEED_COMMAND_INVALID"));
                return;
            }
            job.addJobContext(ContextMapper.getCommonContext(ContextMapper.CommonContext.wait_signal), "RELEASED");
            this.logger.info(this.lang.entxt("PROCEED_SIGNAL_RELEASED", job.getJobId()));
            return;
        }

        // Validate if the job is already getting close to running
        if (job.getStartTime().isBefore(LocalDateTime.now().plusMinutes(1))) {
            StdUtil.errPrintln(this.lang.entxt("PROCEED_JOB_STARTING_SOON"));
            return;
        }

        // time to parse the arguments:
        final String newStartTime = matcher.group(3) != null ? matcher.group(3) : "now";

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
        final LocalDateTime parsedTime = this.parseStartTime(newStartTime);

        // some running option has parsed date
        if (parsedTime != null) {
            this.alterStartTime(parsedTime, job);

            long minutes = LocalDateTime.now().until(parsedTime, ChronoUnit.MINUTES);

            StdUtil.println(this.lang.entxt("PROCEED_COMMAND_OUTPUT", job.getJobId(), minutes, parsedTime.format(dtf)));
            this.logger.info(this.lang.entxt("PROCEED_COMMAND_OUTPUT", job.getJobId(), minutes, parsedTime.format(dtf)));
        }
    }



    private LocalDateTime parseStartTime(final String newStartTime) {
        final Pattern addTimePattern = CommonConfigUtils.startTimePattern();
        final Matcher addTimeExp = addTimePattern.matcher(newStartTime);
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

        // logger will print detailed log
        if (!CommonConfigUtils.validateStartTime(newStartTime, this.logger)) return null;

        LocalDateTime newTime;

        // transform all -addTime expressions into minutes
        if (addTimeExp.find()) {
            long minutesTillStartTime = 0;

            // first addTime arg
            String part1 = addTimeExp.group(1).substring(0, addTimeExp.group(1).length() - 1);
            minutesTillStartTime += convertPartToMinutes(addTimeExp.group(2), part1);

            // if second arg exists
            if (addTimeExp.group(3) != null && addTimeExp.group(4) != null) {
                String part2 = addTimeExp.group(3).substring(0, addTimeExp.group(3).length() - 1);
                minutesTillStartTime += convertPartToMinutes(addTimeExp.group(4), part2);
            }

            this.logger.infoBoth("PROCEED_EXPR_LOG", addTimeExp.group(0), minutesTillStartTime);
            newTime =  LocalDateTime.now().plusMinutes(minutesTillStartTime);

        } else {
            if (newStartTime.equals("now")) newTime = LocalDateTime.now().plusMinutes(1);
            else newTime = LocalDateTime.parse(newStartTime, dtf);

            if (newTime.isBefore(LocalDateTime.now())) {
                StdUtil.errPrintln(this.lang.entxt("PROCEED_DATE_BEFORE_NOW_ERROR", newTime.format(dtf)));
                return null;
            }
        }

        return newTime;
    }



    /**
     * transform time units into minutes.
     * @param part either 'h' (hour) or 'm'(minutes)
     * @param number the number of hour/minutes
     * @return the minute (from the number)
     */
    private long convertPartToMinutes(final String part, final String number) {
        final long num = Long.parseLong(number);
        return part.equals("h") ? num * 60 : num;
    }



    /**
     * set the new start time of the job and reschedule its dispatcher if it is not running yet
     */
    private void alterStartTime(final LocalDateTime newStartTime, final JOB job) {
        final AbstractJob dispatcher = this.dispatchersTable.get(job.getOracleSid().toLowerCase());

        final ScheduledFuture<?> future = dispatcher.getFuture().orElseThrow(IllegalStateException::new);

        job.setStartTime(newStartTime);

        final long seconds = JobManagerUtils.calculateJobStartTime(job);

        final long minutes = LocalDateTime.now().until(job.getStartTime(), ChronoUnit.MINUTES);

        job.setMessage(this.lang.entxt("PROCEED_START_MSG", minutes));

        if (!dispatcher.isRunning()) {
            // see the Javadocs for the future.cancel(boolean) method
            future.cancel(false);
            dispatcher.setFuture(
                    this.scheduler.schedule(dispatcher, seconds, TimeUnit.SECONDS));
        }
    }
}
