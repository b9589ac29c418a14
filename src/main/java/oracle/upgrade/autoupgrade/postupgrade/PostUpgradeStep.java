package oracle.upgrade.autoupgrade.postupgrade;

import oracle.commons.utils.errors.CommonException;

/**
 * A step run after the database upgrade (post upgrade and system updates stages)
 */
public interface PostUpgradeStep
{
    /**
     * Executes the step
     *
     * @throws CommonException if the step fails
     */
    void executeStep() throws CommonException;

    /**
     * @return message shown while the step runs
     */
    String getMessage();

    /**
     * @return the result of the step, in the user's language
     */
    String getDetails();

    /**
     * @return the result of the step, in English
     */
    String getENDetails();
}
