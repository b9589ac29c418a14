package oracle.upgrade.autoupgrade.drain;

import java.util.Optional;

import oracle.commons.utils.errors.CommonException;

/**
 * This interface implements a drain step to run an upgrade on Drain.
 */
public interface DrainStep {

    /**
     * Executes a step in the  drain upgrade.
     *
     * @throws CommonException message from a common error
     */
    void executeStep() throws CommonException;

    /**
     * Get message for this drain step.
     *
     * @return return the message
     */
    String getMessage();

    /**
     * Get error message for this drain step.
     *
     * @return return the message
     */
    Optional<String> getErrorMessage();
}
