package oracle.commonx.processes;

/**
 * A running task that can be asked to stop at once (the user aborted the job or the utility is closing).
 */
public interface Stoppable {

    /**
     * Stop the task and what it started (child processes, threads) now.
     */
    void stopNow();
}
