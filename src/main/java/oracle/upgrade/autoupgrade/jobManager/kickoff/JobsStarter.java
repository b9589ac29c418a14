package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import oracle.commons.config.CommonSettings;
import oracle.commons.config.Settings;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;

/**
 * Starts the jobs of a run with the flow that fits it: the system restore flow when jobs are to be
 * restored, the first execution flow when the configuration runs for the first time, and the
 * re-execution flow when an earlier run of it is picked up again.
 */
public abstract class JobsStarter {
    protected final Language lang = Language.getInstance();
    protected final ScheduledExecutorService scheduler;
    protected final UpgLogger logger;
    /**
     * Dispatchers of the jobs, keyed by the lower-cased SID of their database.
     */
    protected Map<String, AbstractJob> jobs = new ConcurrentHashMap<>();

    public JobsStarter(ScheduledExecutorService scheduler, UpgLogger logger) {
        this.scheduler = scheduler;
        this.logger = logger;
    }

    protected abstract AbstractFlow getFirstExecutionFlow();

    protected abstract AbstractFlow getRestoreFlow();

    protected abstract AbstractFlow getReExecutionFlow();

    /**
     * Runs the flow of this run.
     *
     * @param dispatchersTable the table the dispatchers of the jobs are put in
     */
    public void startJobs(Map<String, AbstractJob> dispatchersTable) {
        this.jobs = dispatchersTable;
        final CommonSettings<?, ?, ?> settings = Settings.getInstance();
        final AbstractFlow flow;
        if (settings.isSystemRestore()) {
            flow = getRestoreFlow();
        } else if (settings.isFirstExecution()) {
            flow = getFirstExecutionFlow();
        } else {
            flow = getReExecutionFlow();
        }
        logger.info(lang.entxt("JM_FLOW_START", flow.getClass().getSimpleName()));
        flow.executeWorkFlow();
    }
}
