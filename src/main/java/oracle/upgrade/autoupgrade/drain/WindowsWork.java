/*
 * Runs the dispatcher helper's Windows-specific work as a drain step and does nothing on other
 * platforms.
 */
package oracle.upgrade.autoupgrade.drain;

import java.util.Optional;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;

public class WindowsWork extends BackBone implements DrainStep {

    private final UpgLogger drainLogger;
    private final Language lang = Language.getInstance();

    private final DispatcherHelperEngine dispatcherHelperEngine;

    public WindowsWork(UpgLogger drainLogger, DispatcherHelperEngine dispatcherHelperEngine, int jobId) {
        super(jobId);
        this.drainLogger = drainLogger;
        this.dispatcherHelperEngine = dispatcherHelperEngine;
    }

    @Override
    public void executeStep() throws CommonException {
        // The untranslated START and STOP markers go to logger, not drainLogger, which gets the
        // translated messages.
        logger.info("START");

        // On non-Windows hosts the method returns right after START, so no STOP marker is logged.
        if (!Constants.IS_WINDOWS) {
            return;
        }

        drainLogger.info(lang.entxt("STARTING_WINDOWS_DRAIN"));
        // If windowsWork throws, neither the finishing message nor STOP is logged.
        dispatcherHelperEngine.windowsWork();
        drainLogger.info(lang.entxt("FINISHING_WINDOWS_DRAIN"));

        logger.info("STOP");
    }

    @Override
    public String getMessage() {
        return lang.txt("DRAIN_SHUTTING_DB_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        // Always empty, because this step reports failures only by throwing.
        return Optional.empty();
    }
}
