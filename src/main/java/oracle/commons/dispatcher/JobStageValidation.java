package oracle.commons.dispatcher;

/**
 * A condition checked before the action of a stage runs. When a validation of a stage does not
 * hold, the stage is not executed.
 */
@FunctionalInterface
public interface JobStageValidation {

    /**
     * @return true when the stage may run
     */
    boolean validate();
}
