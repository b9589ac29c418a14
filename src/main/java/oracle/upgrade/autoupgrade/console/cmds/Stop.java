/*
 * Handles the abort command for one job. The constructor reads the job number from the command
 * text. execute first asks the flow controller of the running utility whether the abort may go on.
 * If it may, execute logs and prints the request, then hands the job to StopJob with the
 * dispatcher table and stop queue it was given.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.Map;
import java.util.regex.Matcher;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.UtilityOptions;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.gears.ConsoleCommand;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;
import oracle.upgrade.autoupgrade.jobManager.StopJob;

/**
 * The abort command ({@code abort -job <n>}): stops a running job once its flow controller allows
 * it.
 *
 * @param <STAGE> stages of the job
 * @param <CONTEXT> context keys of the job
 * @param <JOB> the job
 */
public class Stop<STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends Cmd {
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final Map<String, AbstractJob> dispatchersTable;
    private final Map<Integer, JOB> jobsTable;
    private final Map<Integer, TaskState> stopQueue;
    private final int jobNo;

    public Stop(String cmd, UpgLogger logger, Map<String, AbstractJob> dispatchersTable, Map<Integer, JOB> jobsTable,
            Map<Integer, TaskState> stopQueue) {
        this.logger = logger;
        this.dispatchersTable = dispatchersTable;
        this.jobsTable = jobsTable;
        this.stopQueue = stopQueue;
        Matcher matcher = ConsoleCommand.STOP.getPattern().matcher(cmd.trim());
        // matches() needs the whole trimmed command to fit the pattern, so any extra text leaves
        // jobNo at -1; when group 1 captures 102, jobNo is 102.
        this.jobNo = matcher.matches() ? Integer.parseInt(matcher.group(1)) : -1;
    }

    /**
     * @return the number of the job to abort
     */
    public int getJobNo() {
        return jobNo;
    }

    @Override
    public void execute() {
        UtilityOptions<?, ?, ?> options = BootSettings.getOptions();
        // The controller comes from the boot options, so the running utility decides whether an
        // abort may run, not this class.
        JobFlowController<?, ?> controller = options.getFlowController(jobNo, logger, this);
        if (!controller.canContinue()) {
            controller.printErrorMsgToConsole();
            return;
        }
        JOB job = jobsTable.get(jobNo);
        logger.infoBoth("JOB_ABORT_REQUEST", jobNo, job.getOracleSid());
        StdUtil.println(lang.txt("JOB_ABORT_REQUEST", jobNo, job.getOracleSid()));
        // StopJob does the actual stop, working on the shared dispatcher table and stop queue.
        new StopJob<>(job, dispatchersTable, stopQueue, logger).stopJob();
    }
}
