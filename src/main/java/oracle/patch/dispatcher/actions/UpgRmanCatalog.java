/*
 * Sets progress to 93 percent and then upgrades the RMAN catalog through
 * Utilities.upgradeRmanCatalog. It reports success whenever that call returns without throwing,
 * and its stopNow does nothing.
 */
package oracle.patch.dispatcher.actions;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.def.SimplePatchJobAction;
import oracle.patch.pojo.PatchJob;

public class UpgRmanCatalog extends SimplePatchJobAction {
    public UpgRmanCatalog(final PatchConfig config,
                                  final PatchJob job,
                                  final UpgLogger jobLogger) {
        super(config, job, jobLogger);
    }

    @Override
    public boolean executePatchStage() throws CommonException {
        progress.updateProgressPercentage(93);
        Utilities.upgradeRmanCatalog(config, logger);
        return true;
    }

    @Override
    public void stopNow() {
    }
}
