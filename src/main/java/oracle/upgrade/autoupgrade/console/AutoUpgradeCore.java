/*
 * Binds the generic console Core to the upgrade utility. It supplies the UpgradeSettings singleton
 * and AutoUpgradeMain's shared command queue, and it makes UpgradeCommandController the controller
 * behind every reader thread.
 */
package oracle.upgrade.autoupgrade.console;

import java.util.concurrent.atomic.AtomicBoolean;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.console.gears.CommandController;
import oracle.upgrade.autoupgrade.console.gears.UpgradeCommandController;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeSysParameter;

public class AutoUpgradeCore extends Core<UpgradeSettings, UpgradeSysParameter> {

    public AutoUpgradeCore(UpgLogger logger) {
        super(UpgradeSettings.getInstance(), AutoUpgradeMain.cmdQueue, logger);
    }

    /**
     * This is called from the Core constructor before this subclass is fully constructed, so it
     * must rely only on its arguments.
     */
    @Override
    protected CommandController<UpgradeSettings> getController(AtomicBoolean consoleBusy, UpgLogger logger,
            UpgradeSettings settings) {
        return new UpgradeCommandController(consoleBusy, logger, settings);
    }
}
