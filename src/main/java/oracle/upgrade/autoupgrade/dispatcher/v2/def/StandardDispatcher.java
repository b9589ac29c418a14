package oracle.upgrade.autoupgrade.dispatcher.v2.def;

import oracle.commons.utils.errors.CommonException;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * A dispatcher that runs a job and can clean it up when killed.
 */
public interface StandardDispatcher {

    /**
     * Runs the dispatcher
     * @throws CommonException if the job fails
     */
    public void executeDispatcher() throws CommonException;

    /**
     * Clean up on shutdown
     * @throws AutoUpgException if anything goes wrong here
     */
    public void killCtx() throws AutoUpgException;
}
