package oracle.upgrade.autoupgrade.console.cmds;

import java.util.Map;
import java.util.concurrent.BlockingQueue;

import oracle.commons.config.Settings;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.console.gears.ConsoleCommand;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.jobManager.kickoff.JobsStarter;

/**
 * The first command of every run: it creates the job monitor, lets the utility prepare what its
 * jobs need and starts the jobs. When the jobs cannot start, the run ends.
 */
public abstract class Start extends Cmd {
    protected final Language lang = Language.getInstance();
    protected final JobsStarter jobsStarter;
    protected final Map<String, AbstractJob> dispatchersTable;
    protected final BlockingQueue<String> cmdQueue;
    protected final UpgLogger logger;

    public Start(JobsStarter jobsStarter, Map<String, AbstractJob> dispatchersTable, BlockingQueue<String> cmdQueue,
            UpgLogger logger) {
        this.jobsStarter = jobsStarter;
        this.dispatchersTable = dispatchersTable;
        this.cmdQueue = cmdQueue;
        this.logger = logger;
    }

    /**
     * Prepares what the jobs of the utility need, then calls {@link #addJobs()}.
     *
     * @throws CommonException if the jobs cannot start
     */
    protected abstract void start() throws CommonException;

    /**
     * Starts the jobs of the run.
     */
    protected void addJobs() {
        jobsStarter.startJobs(dispatchersTable);
    }

    @Override
    public void execute() {
        logger.info(lang.entxt("START"));
        JobsMonitor.start(Settings.getInstance());
        try {
            start();
        } catch (CommonException | RuntimeException e) {
            logger.error(e.getMessage(), e);
            try {
                cmdQueue.put(ConsoleCommand.FATAL_EXIT.getRegex());
            } catch (InterruptedException ie) {
                logger.warn(ie.getMessage(), ie);
                Thread.currentThread().interrupt();
            }
        }
        logger.info(lang.entxt("END"));
    }
}
