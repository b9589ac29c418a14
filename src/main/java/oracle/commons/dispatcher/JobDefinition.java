package oracle.commons.dispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Supplier;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * What a job does: the threads that live as long as the job runs, supplied when the job starts
 * and cancelled when it ends or is killed.
 *
 * @param <E>     the exception thrown by the stages
 * @param <A>     the actions of the stages
 * @param <V>     the validations of the stages
 * @param <STAGE> the stage enum
 * @param <S>     the stages
 */
public abstract class JobDefinition<E extends Exception, A extends JobStageAction<E>, V extends JobStageValidation,
        STAGE extends Enum<STAGE>, S extends JobStage<STAGE, ?, ?, ?>> {

    /** The logger. */
    protected final UpgLogger logger;

    /** The lang. */
    protected final Language lang = Language.getInstance();

    private final Supplier<List<ScheduledFuture<?>>> threadSupplier;
    private final List<ScheduledFuture<?>> runningThreads = new ArrayList<>();

    /**
     * Instantiates a new job definition.
     *
     * @param threadSupplier supplies the threads started with the job
     * @param logger         the logger
     */
    protected JobDefinition(final Supplier<List<ScheduledFuture<?>>> threadSupplier, final UpgLogger logger) {
        this.threadSupplier = threadSupplier;
        this.logger = logger;
    }

    /**
     * Start the threads that run as long as the job runs.
     */
    public synchronized void startThreads() {
        stopThreads();
        runningThreads.addAll(threadSupplier.get());
    }

    /**
     * Cancel the threads started by {@link #startThreads()}.
     */
    public synchronized void stopThreads() {
        for (ScheduledFuture<?> future : runningThreads) {
            future.cancel(true);
        }
        runningThreads.clear();
    }

    /**
     * @return the threads started with the job that still run
     */
    public synchronized List<ScheduledFuture<?>> getRunningThreads() {
        return Collections.unmodifiableList(new ArrayList<>(runningThreads));
    }
}
