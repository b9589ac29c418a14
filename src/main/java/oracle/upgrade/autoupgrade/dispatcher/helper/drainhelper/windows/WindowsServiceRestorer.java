/*
 * Reverses the Windows service changes made for a job: it removes the temporary target service and
 * brings back the source service, either by starting it or by recreating it through oradim. The
 * constructor works out both service names once from the configuration. Each public operation logs
 * START and STOP markers and calls the service manager, the dispatcher engine or the drain
 * actions. It then reads the service again with WindowsServiceReporter to decide its boolean
 * result. Some failures from the underlying actions are logged and not raised, so the returned
 * boolean, not an exception, is the main sign of whether the service ended up as expected.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.windows.WindowsServiceManager;
import oracle.commonx.windows.processor.ExecuteOradimProcess;
import oracle.commonx.windows.processor.ExecuteWindowsProcess;
import oracle.commonx.windows.processor.ServiceActionEnum;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.drain.AutoUpgDrainActions;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The service restore. On request.
 * <br><br>
 * Note that some errors caught within this class are reported, but not raised.
 *
 */
public class WindowsServiceRestorer {

    /**
     * The internationalization service.
     */
    private final Language lang = Language.getInstance();

    /** the upgrade configuration object. */
    private final UpgradeConfig upgcfg;
    /** the logger. */
    private final UpgLogger logger;
    /** job id. */
    private final int jobId;
    /** the original name for the source service. */
    private final String sourceService;
    /** the name given by AutoUpgrade for a temp service. */
    private final String targetService;
    /** whether the Windows home uses a virtual account. */
    private final boolean isVirtualAccount;

    /**
     * Constructs anew.
     *
     * @param upgcfg - the configuration object.
     * @param logger - the logger.
     * @param jobId - the job ID.
     */
    public WindowsServiceRestorer(final UpgradeConfig upgcfg, final UpgLogger logger, final int jobId) {
        this.upgcfg = upgcfg;
        this.logger = logger;
        this.jobId = jobId;
        this.isVirtualAccount = upgcfg.isWinHomeVirtualAccount ();
        // getTargetServiceRestore reads this.upgcfg, so this call depends on upgcfg being assigned
        // first; off Windows it yields null.
        this.targetService = getTargetServiceRestore().orElse(null);  // null if not windows
        this.sourceService = upgcfg.getSourceService().orElse(null); // null if absent
    }

    /**
     * Extracts the AutoUpgrade target service name.
     *
     * @return the target service name if on Windows, else empty.
     */
    public Optional<String> getTargetServiceRestore() {
        if (!Utilities.isWindows()) {
            return Optional.empty();
        }
        final String sid = this.upgcfg.getSid();
        // The legacy method uses a separate AutoUpgrade-prefixed name, while otherwise the target
        // keeps the standard name, so SID orcl gives OracleServiceAutoupgradeORCL or
        // OracleServiceORCL.
        if (Utilities.isWinLegacyMethod(this.upgcfg)) {
            return Optional.of("OracleServiceAutoupgrade" + sid.toUpperCase());
        }else {
            return Optional.of("OracleService" + sid.toUpperCase());
        }
    }

    /**
     * Deletes the target service.
     * @return true if deletion was successful, false otherwise
     * @throws CommonException - if the service removal fails
     */
    public boolean deleteTargetService() throws CommonException {
        logger.info("START");
        if (!Constants.IS_WINDOWS) {
            return true;
        }

        // The status is read before deletion so that a service that is already missing counts as
        // success without any delete being run.
        ServiceState startState = WindowsServiceReporter.getServiceStatus(this.upgcfg, this.logger, this.targetService);
        if (startState == ServiceState.NON_EXISTENT) {
            this.logger.info(lang.entxt("WSREST_NOOP", targetService));
            return true;
        }
        // The legacy path does not raise its own failures, so the outcome is judged by querying
        // the service again afterwards: only NON_EXISTENT counts as deleted, while STOPPED,
        // RUNNING or UNKNOWN give false.
        if (Utilities.isWinLegacyMethod(this.upgcfg)) {
            deleteServiceLegacyMethod();
        } else {
            deleteServiceOradim();
        }
        ServiceState endState = WindowsServiceReporter.getServiceStatus(this.upgcfg, this.logger, this.targetService);
        if (endState == ServiceState.NON_EXISTENT) {
            logger.info(lang.entxt("WSREST_SUCCESS", targetService));
            logger.info("STOP");
            return true;
        } else {
            logger.warn(lang.entxt("WSREST_FAIL", this.targetService, endState));
            logger.info("STOP");
            return false;
        }
    }

    private void deleteServiceOradim() throws CommonException {
        logger.info("START");
        // oradim is run with the DELETE action in the TARGET environment; a CommonException from
        // the manager is passed on to deleteTargetService.
        ExecuteWindowsProcess ewp = new ExecuteOradimProcess(ExecutionEnv.SelectDB.TARGET, logger, upgcfg, ServiceActionEnum.DELETE);
        WindowsServiceManager wsm = new WindowsServiceManager(this.logger, this.upgcfg, ewp, ExecutionEnv.SelectDB.TARGET);
        wsm.executeAction();
        logger.info("STOP");
    }

    private void deleteServiceLegacyMethod() throws CommonException {
        logger.info("START");
        try {
            this.logger.info(this.lang.entxt("WSREST_REMOVE", this.targetService));
            AutoUpgDrainActions drainActions = new AutoUpgDrainActions(this.upgcfg, this.logger, this.jobId);
            // An AutoUpgException from the drain actions is logged at info level and not rethrown,
            // so deleteTargetService learns of a failure only from its follow-up status check.
            drainActions.windowsWorkReinstate();
            this.logger.info(this.lang.entxt("WSREST_FINISHING_WINDOWS_DELETE"));
        } catch (AutoUpgException e) {
            this.logger.info(this.lang.entxt("WSREST_COULD_NOT_DELETE_WINDOWS_SERVICE", e.getMessage()), e);
        }
        logger.info("STOP");
    }


    /**
     * Starts the source service.
     *
     * @return true if source service start was reported successful, false otherwise
     * @throws CommonException - if unable to start.
     */
    public boolean startSourceService() throws CommonException {
        logger.info("START");
        // This path applies only on Windows when the configured credential is exactly N/A;
        // otherwise the method does nothing and reports true.
        if (Constants.IS_WINDOWS && this.upgcfg.getWinCredential().equals("N/A")) {
            try {
                this.logger.info(this.lang.entxt("WSREST_START", this.sourceService));
                // A DispatcherHelper is built for the source database at the GRPRESTORE stage and
                // handed to the engine to start the source service.
                DispatcherHelperEngine.startServiceSource(new DispatcherHelper.DispatcherHelperBuilder().db(Database.useSource(logger, this.upgcfg, Stage.GRPRESTORE.toString())).uc(this.upgcfg).logger(this.logger).job(this.jobId).build(), true);
                this.logger.info(this.lang.entxt("WSREST_FINISHING_WINDOWS_REINSTATE"));
            } catch (AutoUpgException e) {
                // A failed start is logged, not raised, and the status check below still runs and
                // decides the return value.
                this.logger.info(this.lang.entxt("WSREST_COULD_NOT_REINSTATE_WINDOWS_SERVICE", e.getMessage()), e);
            }
            logger.info("STOP");
            return reportServiceStatus();
        }
        logger.info("STOP");
        return true;
    } // end startSourceService

    private boolean reportServiceStatus() {
        //pause the thread so we can get a reading of service state after create
        try {
            // Waits a fixed 60 seconds before the query so the service has time to settle; if the
            // thread is interrupted, the flag is set again and the query runs at once.
            TimeUnit.SECONDS.sleep(60);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        ServiceState srvcState = WindowsServiceReporter.getServiceStatus(this.upgcfg, this.logger, this.sourceService);
        // Only a known state other than running, STOPPED or NON_EXISTENT, gives false; UNKNOWN
        // counts as success along with RUNNING.
        if (srvcState != ServiceState.RUNNING && srvcState != ServiceState.UNKNOWN) {
            this.logger.warn(this.lang.entxt("WSREST_FAIL", this.sourceService, srvcState));
            return false;
        } else {
            this.logger.info(this.lang.entxt("WSREST_SUCCESS", this.sourceService));
            return true;
        }
    }

    /**
     * Recreates the source service.
     * @return true if source service creation was reported successful, false otherwise
     * @throws CommonException - if the service action fails
     */
    public boolean recreateSourceService() throws CommonException {
        logger.info("START");
        // Recreation runs on Windows when a credential other than N/A is configured, or whenever
        // the home uses a virtual account, whatever the credential.
        if ((Constants.IS_WINDOWS && !this.upgcfg.getWinCredential().equals("N/A")) || isVirtualAccount) {
            ExecuteWindowsProcess ewp;
            // A virtual account selects the NEW_NC oradim action, and otherwise NEW is used; both
            // run in the SOURCE environment.
            if (isVirtualAccount) {
                ewp = new ExecuteOradimProcess(ExecutionEnv.SelectDB.SOURCE, this.logger, this.upgcfg, ServiceActionEnum.NEW_NC);
            } else {
                ewp = new ExecuteOradimProcess(ExecutionEnv.SelectDB.SOURCE, this.logger, this.upgcfg, ServiceActionEnum.NEW);
            }
            WindowsServiceManager wsm = new WindowsServiceManager(this.logger, this.upgcfg, ewp, ExecutionEnv.SelectDB.SOURCE);
            wsm.executeAction();
            this.logger.info("STOP");
            return reportServiceStatus();
        }
        // When the condition is false, nothing is recreated and true is returned.
        return true;
    } // end recreateSourceService
}
