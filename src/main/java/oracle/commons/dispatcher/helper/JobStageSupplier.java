package oracle.commons.dispatcher.helper;

import oracle.commons.dispatcher.JobStage;
import oracle.commons.dispatcher.JobStageAction;
import oracle.commonx.logger.UpgLogger;

/**
 * Helper interface to create JobStage objects.
 *
 * @param <STAGE> the generic type
 * @param <E> the element type
 * @param <A> the generic type
 * @param <S> the generic type
 */
public interface JobStageSupplier<STAGE extends Enum<STAGE>,
		E extends Exception, 
		A extends JobStageAction<E>,
		S extends JobStage<STAGE, ?, ?, ?>> {

	/**
	 * Gets the job stage.
	 *
	 * @param stage       the stage
	 * @param action      the action
	 * @param logger      the logger
	 * @param hasToExecute whether the stage may be skipped
	 * @return the s
	 */
	S get(STAGE stage, A action, UpgLogger logger, boolean hasToExecute);

}
