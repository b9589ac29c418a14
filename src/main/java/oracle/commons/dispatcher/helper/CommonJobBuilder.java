package oracle.commons.dispatcher.helper;

import java.util.ArrayList;
import java.util.List;

import oracle.commons.dispatcher.JobDefinition;
import oracle.commons.dispatcher.JobStage;
import oracle.commons.dispatcher.JobStageAction;
import oracle.commons.dispatcher.JobStageValidation;
import oracle.commonx.logger.UpgLogger;

/**
 * Helper class to create a Job definition, with JobStages.
 * 
 * This class will add generic methods as JobStages, which are can be skipped.
 * If you want to define JobStages for reading files, running OS cmd etc. 
 * you should use one of the available classes that extends {@link CommonJobBuilder}.
 * 
 *
 * @param <STAGE> - The Stage Enum that will be used
 * @param <E> - The Exception thrown by the Stages
 * @param <S> - The Stage implementation
 * @param <D> - The JobDefinition that was created.
 * @param <THISTYPE> - A reference to this specific JobBuilder.
 */
public abstract class CommonJobBuilder<STAGE extends Enum<STAGE>,
	E extends Exception, 
	A extends JobStageAction<E>,
	V extends JobStageValidation,
	S extends JobStage<STAGE, E, A, V>,
	D extends JobDefinition<E, A, V, STAGE, S>, 
	THISTYPE extends CommonJobBuilder<STAGE, E, A, V, S, D, THISTYPE>> {

    private final JobStageSupplier<STAGE, E, A, S> jobStageSupplier;
    
    private final CommonJobDefinitionCreator<STAGE, ?, A, ?, S, ?> creator;
    
    /**
     * stages is a list of all stages.
     */
    protected final List<S> stages = new ArrayList<>();
    
    protected final UpgLogger logger;

    private final STAGE dispatcherStage;

    /**
     * Instantiates a new common job builder.
     *
     * @param jobStageSupplier the job stage supplier
     * @param creator the creator
     * @param logger the logger
     * @param dispatcherStage the dispatcher stage
     */
    public CommonJobBuilder(final JobStageSupplier<STAGE, E, A, S> jobStageSupplier,
	    final CommonJobDefinitionCreator<STAGE, ?, A, ?, S, ?> creator, final UpgLogger logger, final STAGE dispatcherStage) {
	super();
	this.jobStageSupplier = jobStageSupplier;
	this.creator = creator;
	this.logger = logger;
	this.dispatcherStage = dispatcherStage;
    }
    
    /**
     * Add a method that will have as action the definition created in the creator (ie the Enum).
     * This method will create a JobStage using the supplied code.
     *
     * @param stage the stage
     * @return the thistype
     */
    public THISTYPE addJobStage(final STAGE stage) {
	return addJobStageIf(true, stage);
    }

    /**
     * Add a method if condition is met that will have as action the definition created in the creator (ie the Enum).
     * This method will create a JobStage using the supplied code.
     *
     * @param condition the condition
     * @param stage the stage
     * @return the thistype
     */
    public THISTYPE addJobStageIf(boolean condition, final STAGE stage) {
	if (condition) {
	    stages.add(jobStageSupplier.get(stage, creator.getAction(stage), logger, true) );
	}
	return (THISTYPE) this;
    }
    
    /**
     * Add a generic method that is not related with actions
     * As this is not related to action, you can choose (via allowSkip) which specific method should be
     * skipped.
     * i.e. if we are getting password from user, and we are skipping job stages, skip this method
     *
     * @param stage A random-named stage that must NOT appear elsewhere in all job steps.
     * @param action the action
     * @param shouldSkip the should skip
     * @return the thistype
     */
    public THISTYPE addGenericMethod(final STAGE stage, final GenericAction<E> action, final boolean shouldSkip) {
	stages.add(jobStageSupplier.get(stage, getGenericAction(action), logger, shouldSkip) );
	return (THISTYPE) this;
    }
    
    /**
     * Generic methods will call this, to get an action (with 1 or 1+ methods).
     * Custom implementations can simply implement an action (with any number of methods), 
     * that extends the CommonJobAction, and override this method.
     *
     * @param action the action
     * @return the generic action
     */
    public abstract A getGenericAction(GenericAction<E> action);
    
    /**
     * Add a Dispatcher method that will run the given generic action under the dispatcher stage.
     *
     * @param action the action
     * @param shouldSkip the should skip
     * @return the thistype
     */
    public THISTYPE addDispatcherMethod(final GenericAction<E> action, final boolean shouldSkip) {
	return addDispatcherMethodIf(true, action, shouldSkip);
    }
    
    /**
     * Add a Dispatcher method that will run the given generic action under the dispatcher stage,
     * if condition is true.
     *
     * @param condition the condition
     * @param action the action
     * @param shouldSkip the should skip
     * @return the thistype
     */
    public THISTYPE addDispatcherMethodIf(boolean condition, final GenericAction<E> action, final boolean shouldSkip) {
	if(condition) {
	    addGenericMethod(dispatcherStage, action, shouldSkip);
	}
	return (THISTYPE) this;
    }
    
    /**
     * Creates the job definition.
     *
     * @return the d
     */
    public abstract D create();
    
}
