package oracle.commons.dispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import oracle.commonx.logger.UpgLogger;

/**
 * A job definition made of an ordered list of stages. It keeps track of the stage being executed,
 * so that the status of the job can be reported and the actions already executed can be found.
 *
 * @param <E>     the exception thrown by the stages
 * @param <A>     the actions of the stages
 * @param <V>     the validations of the stages
 * @param <STAGE> the stage enum
 * @param <S>     the stages
 */
public abstract class JobDefinitionWithStages<E extends Exception, A extends JobStageAction<E>,
        V extends JobStageValidation, STAGE extends Enum<STAGE>, S extends JobStage<STAGE, ?, ?, ?>>
        extends JobDefinition<E, A, V, STAGE, S> {

    private final List<S> jobStages;
    private volatile int currentIndex = -1;
    private volatile int lastStartedIndex = -1;

    /**
     * Instantiates a new job definition.
     *
     * @param stageList      the stages, in the order they run
     * @param threadSupplier supplies the threads started with the job
     * @param logger         the logger
     */
    protected JobDefinitionWithStages(final List<S> stageList, final Supplier<List<ScheduledFuture<?>>> threadSupplier,
                                      final UpgLogger logger) {
        super(threadSupplier, logger);
        this.jobStages = Collections.unmodifiableList(new ArrayList<>(stageList));
    }

    /**
     * @return the stages of the job, in the order they run
     */
    public List<S> getJobStages() {
        return jobStages;
    }

    /**
     * @return the stage enum of each stage of the job, in the order they run
     */
    public List<STAGE> getStages() {
        return jobStages.stream().map(JobStage::getStage).collect(Collectors.toList());
    }

    /**
     * @return the stage being executed, or the one the latest execution stopped in; empty before the
     *         job runs
     */
    public Optional<S> getCurrentStage() {
        final int index = currentIndex;
        return index >= 0 && index < jobStages.size() ? Optional.of(jobStages.get(index)) : Optional.empty();
    }

    /**
     * @param stage the stage being executed, null when none
     */
    public void setCurrentStage(final S stage) {
        currentIndex = stage == null ? -1 : jobStages.indexOf(stage);
        if (currentIndex >= 0) {
            lastStartedIndex = currentIndex;
        }
    }

    /**
     * Forget the stages started by an earlier execution of the job, before it runs again.
     */
    public void resetExecution() {
        currentIndex = -1;
        lastStartedIndex = -1;
    }

    /**
     * Find the action of a given type among the stages already started in the latest execution of
     * the job, the current one included.
     *
     * @param actionClass the type of the action
     * @param <T>         the type of the action
     * @return the action of the latest stage started with an action of that type
     */
    public <T> Optional<T> getPreviousExecutionOfAction(final Class<T> actionClass) {
        final int index = lastStartedIndex;
        for (int i = Math.min(index, jobStages.size() - 1); i >= 0; i--) {
            final Object action = jobStages.get(i).getAction();
            if (actionClass.isInstance(action)) {
                return Optional.of(actionClass.cast(action));
            }
        }
        return Optional.empty();
    }
}
