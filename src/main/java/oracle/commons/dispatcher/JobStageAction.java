package oracle.commons.dispatcher;

/**
 * The work done by one stage of a job. The runner of the job starts the threads of the action,
 * executes it and stops its threads again; {@link #stopNow()} is called from another thread when
 * the job is killed.
 *
 * @param <E> the exception thrown by the action
 */
public interface JobStageAction<E extends Exception> {

    /**
     * Execute the work of the stage.
     *
     * @return true when the stage completed its work successfully
     * @throws E when the stage fails
     */
    boolean executeStage() throws E;

    /**
     * Stop the work of the stage as soon as possible, called when the job is killed.
     */
    void stopNow();

    /**
     * Start the threads the stage needs while it runs.
     */
    void startThreads();

    /**
     * Stop the threads started by {@link #startThreads()}.
     */
    void stopThreads();
}
