package oracle.upgrade.autoupgrade.drain;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.progress.ProgressManager;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;

/**
 * This class helps to manage the progress on the database on Drain.
 */
public class DrainProgressHelper {

    /**
     * Process a AutoUpgException raised while executing a drain step.
     *
     * @param backBone   the Backbone linked ot this action or stage.
     * @param step       the current step being executed.
     * @param drainLogger drainLogger.
     * @param e          the AutoUpgException exception
     */
    public static void processAuException(BackBone backBone, DrainStep step, UpgLogger drainLogger, AutoUpgException e) {
        ProgressManager.processAuException(backBone, drainLogger, e, step.getMessage());
    }

}
