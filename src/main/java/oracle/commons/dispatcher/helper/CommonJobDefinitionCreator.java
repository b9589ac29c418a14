package oracle.commons.dispatcher.helper;

import java.util.HashMap;
import java.util.Map;

import oracle.commons.dispatcher.JobDefinition;
import oracle.commons.dispatcher.JobStage;
import oracle.commons.dispatcher.JobStageAction;
import oracle.commons.dispatcher.JobStageValidation;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Helper class to create an Enum that maps JobStages to JobStageActions.
 *
 * @param <STAGE> the generic type
 * @param <E> the element type
 * @param <A> the generic type
 * @param <V> the generic type
 * @param <S> the generic type
 * @param <D> the generic type
 */
public abstract class CommonJobDefinitionCreator<STAGE extends Enum<STAGE>,
		E extends Exception, 
		A extends JobStageAction<E>,
		V extends JobStageValidation,
		S extends JobStage<STAGE, E, A, V>,
		D extends JobDefinition<E, A, V, STAGE, S>> {

	/** stageActionMap is a map for combining Stages with their action (i.e. the code that will be executed). */
	protected final Map<STAGE, A> stageActionMap = new HashMap<>();

	/** The logger. */
	protected final UpgLogger logger;

	/** The lang. */
	protected final Language lang = Language.getInstance();

	/**
	 * Instantiates a new common job definition creator.
	 *
	 * @param logger the logger
	 */
	public CommonJobDefinitionCreator(final UpgLogger logger) {
		this.logger = logger;
	}

	/**
	 * Gets the job definition.
	 *
	 * @return the d
	 */
	public abstract D getDefinition();

	/**
	 * Gets the action.
	 *
	 * @param action the stage
	 * @return the action
	 */
	public abstract A getAction(STAGE action);
}
