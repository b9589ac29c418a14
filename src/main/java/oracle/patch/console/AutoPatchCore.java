/*
 * Binds the shared console core to patching: the constructor hands it the PatchSettings singleton
 * and the command queue held by the AutoPatchMain instance, and getController supplies a
 * patch-specific command controller.
 */
package oracle.patch.console;

import java.util.concurrent.atomic.AtomicBoolean;

import oracle.commonx.logger.UpgLogger;
import oracle.patch.boot.AutoPatchMain;
import oracle.patch.config.PatchSettings;
import oracle.patch.console.gears.PatchCommandController;
import oracle.patch.pojo.PatchSysParameter;
import oracle.upgrade.autoupgrade.console.Core;
import oracle.upgrade.autoupgrade.console.gears.CommandController;

public class AutoPatchCore extends Core<PatchSettings, PatchSysParameter> {
    public AutoPatchCore(UpgLogger logger) {
        // AutoPatchMain.getInstance() must already return an AutoPatchMain at this point, or the
        // cast fails with ClassCastException.
        super(PatchSettings.getInstance(), ((AutoPatchMain) AutoPatchMain.getInstance()).cmdQueue, logger);

    }

    @Override
    protected CommandController<PatchSettings> getController(AtomicBoolean consoleBusy, UpgLogger logger,
            PatchSettings settings) {
        return new PatchCommandController(consoleBusy, logger, settings);
    }
}
