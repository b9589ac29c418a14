package oracle.commons.dispatcher;

import java.util.List;

import oracle.commonx.logger.UpgLogger;

/**
 * A job stage that a resumed job may skip when the job already went past it.
 * Stages that do not allow the skip run on each execution of the job.
 *
 * @param <STAGE> the stage enum
 * @param <E>     the exception thrown by the action
 * @param <A>     the action
 * @param <V>     the validations
 */
public class JobStageWithSkip<STAGE extends Enum<STAGE>, E extends Exception, A extends JobStageAction<E>,
        V extends JobStageValidation> extends JobStage<STAGE, E, A, V> {

    private final boolean allowSkip;

    /**
     * Instantiates a new job stage.
     *
     * @param stage       the stage
     * @param stageAction the action of the stage
     * @param validations the validations of the stage
     * @param logger      the logger
     * @param allowSkip   true when a resumed job may skip the stage once it went past it
     */
    public JobStageWithSkip(final STAGE stage, final A stageAction, final List<V> validations,
                            final UpgLogger logger, final boolean allowSkip) {
        super(stage, stageAction, validations, logger);
        this.allowSkip = allowSkip;
    }

    /**
     * @return true when a resumed job may skip the stage once it went past it
     */
    public boolean isAllowSkip() {
        return allowSkip;
    }
}
