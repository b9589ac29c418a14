/*
 * Post-upgrade step that copies the during-upgrade catctl.ora pfile from the DBUPGRADE directory
 * to a path under the target home, then removes the pfile at that path through DispatcherOSHelper.
 * If the copy reports false, the step returns at once, skipping both removal and the END log line.
 * All three text getters return null.
 */
package oracle.upgrade.autoupgrade.sysupdates.steps;

import oracle.commons.context.Constants;
import oracle.commonx.io.pfile.PFileScope;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherOSHelper;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class RemovePfilesAfterUpgrade extends BackBone implements PostUpgradeStep {

    private final Language lang = Language.getInstance();

    private final UpgradeConfig uc;

    private final UpgLogger logger;

    public RemovePfilesAfterUpgrade(UpgradeConfig uc, UpgLogger stageLogger, int jobId) {
        super(jobId);
        this.uc = uc;
        logger = stageLogger;
    }

    @Override public void executeStep() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        String duringUpgradePfileSourcePath = uc.path(UpgradeDirectory.DBUPGRADE_DIR.name());
        String duringUpgradePfile = PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
        // Plain string concatenation: no separator is inserted between the target home and
        // Constants.pfileForTZUpgPath.
        String pfileForTZUpgTargetPath = uc.getTargetHome() + Constants.pfileForTZUpgPath;

        // Nothing to remove when the pfile was not copied
        if (!DispatcherOSHelper.copyPfile(duringUpgradePfileSourcePath, pfileForTZUpgTargetPath, duringUpgradePfile, uc,
            logger))
            return;

        // Removal receives the same target path the copy just wrote to.
        DispatcherOSHelper.removePfileAfterDbUpgrade(pfileForTZUpgTargetPath, uc, logger);
        logger.info(lang.entxt("END"));
    }

    @Override public String getMessage() {
        return null;
    }

    @Override public String getDetails() {
        return null;
    }

    @Override public String getENDetails() {
        return null;
    }
}
