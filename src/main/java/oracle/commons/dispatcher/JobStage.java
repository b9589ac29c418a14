package oracle.commons.dispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.commons.helpers.Utilities;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * One stage of a job definition: the stage, the action that does its work and the validations
 * that must hold for the action to run.
 *
 * @param <STAGE> the stage enum
 * @param <E>     the exception thrown by the action
 * @param <A>     the action
 * @param <V>     the validations
 */
public class JobStage<STAGE extends Enum<STAGE>, E extends Exception, A extends JobStageAction<E>,
        V extends JobStageValidation> {

    /** The stage. */
    protected final STAGE stage;

    /** The work of the stage. */
    protected final A stageAction;

    /** The conditions checked before the action runs. */
    protected final List<V> validations;

    /** The logger. */
    protected final UpgLogger logger;

    /** The lang. */
    protected final Language lang = Language.getInstance();

    private volatile boolean executed = false;
    private volatile boolean successful = false;

    /**
     * Instantiates a new job stage.
     *
     * @param stage       the stage
     * @param stageAction the action of the stage
     * @param validations the validations of the stage
     * @param logger      the logger
     */
    public JobStage(final STAGE stage, final A stageAction, final List<V> validations, final UpgLogger logger) {
        this.stage = stage;
        this.stageAction = stageAction;
        this.validations = Collections.unmodifiableList(new ArrayList<>(validations));
        this.logger = logger;
    }

    /**
     * @return the stage
     */
    public STAGE getStage() {
        return stage;
    }

    /**
     * @return the action of the stage
     */
    public A getAction() {
        return stageAction;
    }

    /**
     * @return the validations of the stage
     */
    public List<V> getValidations() {
        return validations;
    }

    /**
     * Prepare the stage before it is executed.
     *
     * @throws E when the stage cannot be prepared
     */
    public void init() throws E {
        // nothing to prepare by default
    }

    /**
     * @return true when the runner records this stage in the job context, so that a resumed job
     * starts again from it
     */
    public boolean recordContext() {
        return true;
    }

    /**
     * @return true when every validation of the stage holds
     */
    public boolean isValid() {
        for (V validation : validations) {
            if (!validation.validate()) {
                logger.info(lang.entxt("JOB_STAGE_VALIDATION_FAILED", stage.name(),
                        Utilities.getClassName(validation.getClass())));
                return false;
            }
        }
        return true;
    }

    /**
     * Execute the action of the stage, between the start and the stop of its threads. The action
     * does not run when a validation of the stage does not hold.
     *
     * @throws E when the action fails
     */
    public void executeStage() throws E {
        executed = false;
        successful = false;
        if (!isValid()) {
            return;
        }
        stageAction.startThreads();
        try {
            successful = stageAction.executeStage();
            executed = true;
        } finally {
            stageAction.stopThreads();
        }
    }

    /**
     * @return true when the action of the stage ran to its end
     */
    public boolean isExecuted() {
        return executed;
    }

    /**
     * @return true when the action of the stage reported success
     */
    public boolean isSuccessful() {
        return successful;
    }

    /**
     * Stop the action of the stage.
     */
    public void stopNow() {
        stageAction.stopNow();
    }

    @Override
    public String toString() {
        return stage.name();
    }
}
