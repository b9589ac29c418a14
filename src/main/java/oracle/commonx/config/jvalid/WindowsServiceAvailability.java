/*
 * Checks, on Windows only, that the service of a job's source database exists and runs, in modes
 * that need a database other than upgrade and post-fixups. The system flag is fixed when the
 * instance is made, and each check clears the last broken rule before reading the service state.
 */
package oracle.commonx.config.jvalid;

import java.util.Optional;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.ServiceState;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsServiceReporter;

/**
 * On Windows a database runs as a Windows service: the service of the database of a job must exist and run.
 * Other systems skip the rule.
 */
public final class WindowsServiceAvailability<CONFIG extends CommonConfig> extends AbstractValidable<CONFIG> {

    private final UpgLogger logger;
    private final boolean isWindows;

    /**
     * Private so that newInstance is the only way in; it takes the system flag from the running
     * system.
     */
    private WindowsServiceAvailability(UpgLogger logger, boolean isWindows) {
        this.logger = logger;
        this.isWindows = isWindows;
    }

    public static <CONFIG extends CommonConfig> WindowsServiceAvailability<CONFIG> newInstance(UpgLogger logger) {
        return new WindowsServiceAvailability<>(logger, Constants.IS_WINDOWS);
    }

    @Override
    public boolean appliesTo(CONFIG config, DeployMode depMode) {
        return isWindows && depMode != null && depMode.databaseRequired() && !depMode.isUpgradeOrPostFixups();
    }

    @Override
    public boolean isValidSetup(CONFIG config, DeployMode depMode) {
        // Clears details left by an earlier check, so a configuration that now passes reports
        // none.
        clearBrokenRule();
        final Optional<String> service = config.getSourceService();
        // A job that names no source service has nothing to check and passes.
        if (!service.isPresent()) {
            return true;
        }
        final ServiceState state = WindowsServiceReporter.getServiceStatus(config, logger, service.get());
        // Only a missing or stopped service breaks the rule; every other state passes.
        if (state == ServiceState.NON_EXISTENT || state == ServiceState.STOPPED) {
            setBrokenRule("WSA_SERVICE_NOT_RUNNING", service.get(), config.getSid(), state);
            logger.error(messageEN);
            return false;
        }
        return true;
    }

    @Override
    public String validationSummary() {
        return lang.txt("WSA_SUMMARY");
    }
}
