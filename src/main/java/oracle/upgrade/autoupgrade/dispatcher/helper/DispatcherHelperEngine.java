package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.windows.WindowsServiceManager;
import oracle.commonx.windows.processor.ExecuteOradimProcess;
import oracle.commonx.windows.processor.ServiceActionEnum;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.ShutdownDisableStartRAC;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1702;
import oracle.upgrade.autoupgrade.utils.errors.UPG1703;
import oracle.upgrade.autoupgrade.utils.errors.UPG1706;
import oracle.upgrade.autoupgrade.utils.errors.UPG1707;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The work of the dispatcher on the host around the upgrade: the Windows services of the
 * database (the source home's service is replaced by one running the target home for the upgrade,
 * and put back on a restore) and the stop of the source cluster database.
 * <p>
 * With a Windows credential file (or a virtual account) the services are managed with the homes'
 * oradim and keep the standard name; without one (the legacy method) the source service is only
 * stopped and a separate upgrade service is created beside it.
 */
public class DispatcherHelperEngine extends BackBone {

    private static final Language LANG = Language.getInstance();

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final Database db;
    private final int jobId;

    /**
     * @param uc     configuration of the job
     * @param logger logger
     * @param db     the database of the job
     * @param jobId  job id
     */
    public DispatcherHelperEngine(UpgradeConfig uc, UpgLogger logger, Database db, int jobId) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
        this.db = db;
        this.jobId = jobId;
    }

    private DispatcherHelper helper() {
        return new DispatcherHelper.DispatcherHelperBuilder().db(db).uc(uc).logger(logger).job(jobId).build();
    }

    /**
     * @param uc configuration of the job
     * @return the standard service name of the database
     */
    private static String sourceServiceName(UpgradeConfig uc) {
        return "OracleService" + uc.getSID().toUpperCase(Locale.ENGLISH);
    }

    /**
     * @param uc configuration of the job
     * @return the name of the upgrade service of the legacy method
     */
    private static String legacyServiceName(UpgradeConfig uc) {
        return "OracleServiceAutoupgrade" + uc.getSID().toUpperCase(Locale.ENGLISH);
    }

    /**
     * Runs a command of the host in the environment of a home
     *
     * @return true when it ended with success
     */
    private static boolean runCommand(DispatcherHelper helper, ExecutionEnv.SelectDB selectDB, List<String> command) {
        final UpgradeConfig uc = helper.getUc();
        final ExecutionEnv env = selectDB == ExecutionEnv.SelectDB.SOURCE
                ? ExecutionEnv.getSourceEnv(uc) : ExecutionEnv.getTargetEnv(uc);
        final ExecuteProcess process = new ExecuteProcess(env, helper.getLogger());
        return process.doCmds(command, null, null, true).wasSuccessful();
    }

    /**
     * Runs an oradim action on the service of the database, in the environment of a home
     */
    private static void oradim(DispatcherHelper helper, ExecutionEnv.SelectDB selectDB, ServiceActionEnum action)
            throws CommonException {
        final UpgradeConfig uc = helper.getUc();
        final WindowsServiceManager manager = new WindowsServiceManager(helper.getLogger(), uc,
                new ExecuteOradimProcess(selectDB, helper.getLogger(), uc, action), selectDB);
        helper.getLogger().info(LANG.entxt("LOG_THREE_VALUES", selectDB, action, sourceServiceName(uc)));
        manager.executeAction();
    }

    /**
     * Creates the service that runs the database from the target home for the upgrade (the source
     * home's service on a restore)
     *
     * @param helper    job and database
     * @param isRestore true to create the service of the source home
     * @throws CommonException if the service cannot be created
     */
    public static void createServiceUpgradeMode(DispatcherHelper helper, boolean isRestore) throws CommonException {
        final UpgradeConfig uc = helper.getUc();
        final UpgLogger logger = helper.getLogger();
        logger.info(LANG.entxt("START"));
        if (!Constants.IS_WINDOWS) {
            return;
        }
        final ExecutionEnv.SelectDB selectDB = isRestore ? ExecutionEnv.SelectDB.SOURCE : ExecutionEnv.SelectDB.TARGET;
        if (Utilities.isWinLegacyMethod(uc)) {
            if (isRestore) {
                startServiceSource(helper, true);
                return;
            }
            final String service = legacyServiceName(uc);
            final List<String> command = Arrays.asList("sc.exe", "create", "\"" + service + "\"", "binPath=",
                    String.format("\"%s %s\"", Paths.get(uc.getTargetHome(), "bin", "ORACLE.EXE"), uc.getSID()),
                    "&&", "net", "start", service);
            if (!runCommand(helper, selectDB, command)) {
                throw new UPG1703(LANG.txt("WIN_SERVICE_ACTION_FAILED", "create", service));
            }
        } else {
            try {
                oradim(helper, selectDB, uc.isWinHomeVirtualAccount() ? ServiceActionEnum.NEW_NC : ServiceActionEnum.NEW);
            } catch (CommonException e) {
                logger.error(e.getMessage(), e);
                throw new UPG1703(LANG.txt("WIN_SERVICE_ACTION_FAILED", "create", sourceServiceName(uc)));
            }
        }
        logger.info(LANG.entxt("STOP"));
    }

    /**
     * Deletes the service of the source home before the upgrade (the upgrade service on a
     * restore)
     *
     * @param helper    job and database
     * @param isRestore true to delete the upgrade service
     * @throws CommonException if the service cannot be deleted
     */
    public static void deleteService(DispatcherHelper helper, boolean isRestore) throws CommonException {
        final UpgradeConfig uc = helper.getUc();
        final UpgLogger logger = helper.getLogger();
        logger.info(LANG.entxt("START"));
        if (!Constants.IS_WINDOWS) {
            return;
        }
        if (Utilities.isWinLegacyMethod(uc)) {
            // The source service stays; the service deleted is the upgrade one
            final String service = isRestore ? legacyServiceName(uc) : sourceServiceName(uc);
            final List<String> command = isRestore
                    ? Arrays.asList("net", "stop", service, "&", "sc.exe", "delete", service)
                    : Arrays.asList("net", "stop", service);
            if (!runCommand(helper, isRestore ? ExecutionEnv.SelectDB.TARGET : ExecutionEnv.SelectDB.SOURCE,
                    command)) {
                throw new UPG1702(LANG.txt("WIN_SERVICE_ACTION_FAILED", "delete", service));
            }
        } else {
            try {
                oradim(helper, isRestore ? ExecutionEnv.SelectDB.TARGET : ExecutionEnv.SelectDB.SOURCE,
                        ServiceActionEnum.DELETE);
            } catch (CommonException e) {
                logger.error(e.getMessage(), e);
                throw new UPG1702(LANG.txt("WIN_SERVICE_ACTION_FAILED", "delete", sourceServiceName(uc)));
            }
        }
        logger.info(LANG.entxt("STOP"));
    }

    /**
     * Starts the service of the source home
     *
     * @param helper    job and database
     * @param isRestore true when the source is being restored
     * @throws AutoUpgException if the service cannot be started
     */
    public static void startServiceSource(DispatcherHelper helper, boolean isRestore) throws AutoUpgException {
        final UpgradeConfig uc = helper.getUc();
        final UpgLogger logger = helper.getLogger();
        logger.info(LANG.entxt("START"));
        if (!Constants.IS_WINDOWS) {
            return;
        }
        final String service = sourceServiceName(uc);
        logger.info(LANG.entxt("LOG_TWO_VALUES", service, isRestore));
        if (Utilities.isWinLegacyMethod(uc)) {
            if (!runCommand(helper, ExecutionEnv.SelectDB.SOURCE, Arrays.asList("net", "start", service))) {
                throw new UPG1706(LANG.txt("WIN_SERVICE_ACTION_FAILED", "start", service));
            }
        } else {
            try {
                oradim(helper, ExecutionEnv.SelectDB.SOURCE, ServiceActionEnum.START);
            } catch (CommonException e) {
                logger.error(e.getMessage(), e);
                throw new UPG1706(LANG.txt("WIN_SERVICE_ACTION_FAILED", "start", service));
            }
        }
        logger.info(LANG.entxt("STOP"));
    }

    /**
     * Stops the database and the service it runs under, and removes that service, so that a new
     * upgrade service can take its place
     *
     * @param helper    job and database
     * @param isRestore true to stop the service of the source home
     * @throws AutoUpgException if the service cannot be stopped
     */
    public static void stopServiceSourceUpgMode(DispatcherHelper helper, boolean isRestore) throws AutoUpgException {
        final UpgradeConfig uc = helper.getUc();
        final UpgLogger logger = helper.getLogger();
        logger.info(LANG.entxt("START"));
        if (!Constants.IS_WINDOWS) {
            return;
        }
        if (helper.getDb() != null) {
            try {
                helper.getDb().shutDownDatabase();
            } catch (AutoUpgException e) {
                logger.warn(e.getMessage(), e);
            }
        }
        final ExecutionEnv.SelectDB selectDB = isRestore ? ExecutionEnv.SelectDB.SOURCE : ExecutionEnv.SelectDB.TARGET;
        if (Utilities.isWinLegacyMethod(uc)) {
            final String service = isRestore ? sourceServiceName(uc) : legacyServiceName(uc);
            final List<String> command = isRestore
                    ? Arrays.asList("net", "stop", service)
                    : Arrays.asList("net", "stop", service, "&", "sc.exe", "delete", service);
            if (!runCommand(helper, selectDB, command)) {
                throw new UPG1707(LANG.txt("WIN_SERVICE_ACTION_FAILED", "stop", service));
            }
        } else {
            try {
                oradim(helper, selectDB, ServiceActionEnum.STOP);
                if (!isRestore) {
                    oradim(helper, selectDB, ServiceActionEnum.DELETE);
                }
            } catch (CommonException e) {
                logger.error(e.getMessage(), e);
                throw new UPG1707(LANG.txt("WIN_SERVICE_ACTION_FAILED", "stop", sourceServiceName(uc)));
            }
        }
        logger.info(LANG.entxt("STOP"));
    }

    /**
     * Stops the source cluster database on all its nodes
     *
     * @param helper job and database
     * @throws AutoUpgException if srvctl fails
     */
    public static void shutdownSourceRAC(DispatcherHelper helper) throws AutoUpgException {
        new ShutdownDisableStartRAC(helper, ExecutionEnv.SelectDB.SOURCE).stopSourceRac();
    }

    /**
     * Stops the source cluster database on all its nodes and disables it in the cluster
     *
     * @param helper job and database
     * @throws AutoUpgException if srvctl fails
     */
    public static void shutdownDisableSourceRAC(DispatcherHelper helper) throws AutoUpgException {
        final ShutdownDisableStartRAC rac = new ShutdownDisableStartRAC(helper, ExecutionEnv.SelectDB.SOURCE);
        rac.stopSourceRac();
        rac.disableSourceRac();
    }

    /**
     * The Windows credential file named in the configuration must exist
     *
     * @throws AutoUpgException if it does not
     */
    public void checkCredFileExists() throws AutoUpgException {
        final Optional<String> credential = Utilities.getNotDefinedOptional(uc.getWinCredential());
        if (credential.isPresent() && !Files.exists(Paths.get(credential.get()))) {
            throw new UPG1703(lang.txt("WIN_CRED_FILE_MISSING", credential.get()));
        }
    }

    /**
     * The drain stage's Windows work: the source service gives way to the upgrade service running
     * the target home
     *
     * @throws CommonException if a service action fails
     */
    public void windowsWork() throws CommonException {
        logger.info(lang.entxt("START"));
        checkCredFileExists();
        deleteService(helper(), false);
        createServiceUpgradeMode(helper(), false);
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Puts back the source service the drain stage replaced
     *
     * @throws CommonException if a service action fails
     */
    public void windowsWorkReinstate() throws CommonException {
        logger.info(lang.entxt("START"));
        deleteUpgService(true);
        createServiceUpgradeMode(helper(), true);
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Deletes the upgrade service
     *
     * @param isRestore true when the job is being restored
     * @throws CommonException if the service cannot be deleted
     */
    public void deleteUpgService(boolean isRestore) throws CommonException {
        logger.info(lang.entxt("LOG_ONE_VALUE", isRestore));
        deleteService(helper(), true);
    }
}
