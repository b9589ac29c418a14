package oracle.upgrade.autoupgrade.jobManager.kickoff;

/**
 * One way of starting the jobs of a run: first execution, re-execution or system restore.
 */
public interface AbstractFlow {

    /**
     * Creates and schedules the jobs of this flow.
     */
    void executeWorkFlow();
}
