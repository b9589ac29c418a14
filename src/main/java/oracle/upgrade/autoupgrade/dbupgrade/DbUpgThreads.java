package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.commons.context.Constants;
import oracle.commons.pojo.UpgradeLevel;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.Stoppable;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.SimpleState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradePercentage;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.schema.UpgradeUtilities;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Runs the upgrade driver over the containers of a database: the database itself (non-CDB), or
 * the root first and then the PDBs, level after level, several at a time. Each container run has
 * its own driver thread ({@link CallUpgrade} or {@link CallDatapatch}) and its own progress
 * monitor ({@link CatctlThreadMon}); its result is kept in the job so that a resumed upgrade
 * skips the containers done.
 */
public final class DbUpgThreads extends BackBone implements Stoppable {

    /**
     * Progress of the containers, by database name, shared by the monitors
     */
    private static final ConcurrentHashMap<String, List<UpgradePercentage>> PERCENTAGES = new ConcurrentHashMap<>();

    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final ExecuteProcess executeProcess;
    private final String formattedDate;
    private final Date todaysDate;
    private final DatapatchRu datapatchRu;
    private final Database database;
    private final ExecuteSql executeSql;
    private final CheckForErrors checkForErrors;
    private final DbUpgUtils dbUpgUtils;
    private final UpgradeUtilities utilities;
    private final DbUpgOpen dbUpgOpen;
    private final TableBuilder<UpgradePercentage> tableBuilder = new TableBuilder<>();
    private final List<CatctlThreadMon> monitors = new CopyOnWriteArrayList<>();
    private volatile ExecutorService pdbService = null;
    private volatile BlockingQueue<String> upgradedContainers = null;
    private volatile boolean stop = false;

    /**
     * @param upgCfg         configuration of the job
     * @param logger         logger
     * @param jobId          job id
     * @param executeProcess process runner of the home the driver runs from
     * @param formattedDate  time stamp of the run
     * @param todaysDate     start of the run
     */
    public DbUpgThreads(final UpgradeConfig upgCfg, final UpgLogger logger, final int jobId,
                        final ExecuteProcess executeProcess, final String formattedDate, final Date todaysDate) {
        super(jobId);
        this.upgCfg = upgCfg;
        this.logger = logger;
        this.executeProcess = executeProcess;
        this.formattedDate = formattedDate;
        this.todaysDate = todaysDate;
        this.datapatchRu = new DatapatchRu(upgCfg, logger, getJob().getStage());
        this.database = datapatchRu.getDatabase();
        this.executeSql = datapatchRu.getExecuteSql();
        this.checkForErrors = new CheckForErrors(datapatchRu.getOraHome(), upgCfg.getSID(), logger,
                upgCfg.getIgnoreErrorsAry(), getJob());
        this.dbUpgUtils = new DbUpgUtils(upgCfg, logger);
        this.utilities = new UpgradeUtilities(logger);
        this.dbUpgOpen = new DbUpgOpen(upgCfg, logger, jobId, getJob().getStageName());
        this.tableBuilder.addColumn(lang.txt("DUT_CONTAINER"), UpgradePercentage::getConName);
        this.tableBuilder.addColumn(lang.txt("DUT_PROGRESS"), UpgradePercentage::getPercentage);
    }

    /**
     * Containers whose upgrade ended are put in this queue (e.g. for their post upgrade checks)
     *
     * @param upgradedContainers the queue, null for none
     */
    public void setUpgradedContainersQueue(final BlockingQueue<String> upgradedContainers) {
        this.upgradedContainers = upgradedContainers;
    }

    /**
     * Upgrades the whole database: a non-CDB, the PDBs plugged into the target CDB before the
     * upgrade, or the root and then the PDBs of a CDB
     *
     * @return the status of the upgrade
     * @throws AutoUpgException if the PDB tasks cannot be built
     */
    public UpgradeStatus upgradeDriver() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        int retStat;
        if (upgCfg.getWorkOption().pluginBeforeUpgrade()) {
            // Plugged into the target CDB before the upgrade: its root is upgraded already
            retStat = upgradePdbs();
        } else if (upgCfg.isCdb()) {
            retStat = upgradeRoot();
            // With proactive fixups the PDBs are upgraded by their own stage (PDBSUPG)
            if (retStat == 0 && !stop && !upgCfg.getWorkOption().isProactiveFixups()) {
                retStat = upgradePdbs();
            }
        } else {
            retStat = upgradeContainer(null, UpgradeLevel.ZERO_ROOT);
        }
        logger.info(lang.entxt("LOG_ONE_VALUE", retStat));
        logger.info(lang.entxt("STOP"));
        return new UpgradeStatus(retStat);
    }

    /**
     * @param containerName a container, null for a non-CDB
     * @return true when a previous run upgraded the container with success
     */
    public boolean isContainerUpgraded(final String containerName) {
        final String key = dbUpgUtils.getSuccessFailureName(containerName, upgCfg.getDbName(), datapatchRu.getPrefix());
        return getJobContext(key).filter("0"::equals).isPresent();
    }

    /**
     * Upgrades the root of the CDB, unless a previous run did it
     *
     * @return 0 on success, else an error code
     */
    public int upgradeRoot() {
        if (isContainerUpgraded("CDB$ROOT")) {
            logger.infoBoth(upgCfg.isRunRu() ? "PDB_ALREADY_PATCHED" : "PDB_ALREADY_UPGRADED", "CDB$ROOT");
            DbUpgCallList.setPDBCompletedStage("CDB$ROOT", getJob());
            return 0;
        }
        return upgradeContainer("CDB$ROOT", UpgradeLevel.ZERO_ROOT);
    }

    /**
     * Upgrades the PDBs, level after level, as many at a time as the configuration allows
     *
     * @return 0 when all were upgraded, else an error code
     * @throws AutoUpgException if the tasks of a level cannot be built
     */
    public int upgradePdbs() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        final DbUpgCallList callList = new DbUpgCallList(database, upgCfg, logger, getJob().getJobId(), dbUpgOpen,
                this);
        final int parallel = Math.max(1, dbUpgUtils.getNumOfPdbsToRun());
        int retStat = 0;
        for (UpgradeLevel level : UpgradeLevel.values()) {
            if (level == UpgradeLevel.ZERO_ROOT || stop) {
                continue;
            }
            final List<Callable<Integer>> tasks = callList.createPdbUpgradeList(level, dbUpgUtils);
            if (tasks.isEmpty()) {
                continue;
            }
            pdbService = Executors.newFixedThreadPool(Math.min(parallel, tasks.size()),
                    oracle.upgrade.commons.helpers.UpgradeUtilities.threadPoolFactory("pdb-upg-" + upgCfg.getSID()));
            try {
                final List<Future<Integer>> futures = new ArrayList<>();
                for (Callable<Integer> task : tasks) {
                    futures.add(pdbService.submit(task));
                }
                for (Future<Integer> future : futures) {
                    try {
                        final int stat = future.get();
                        if (stat != 0) {
                            retStat = stat;
                        }
                    } catch (ExecutionException e) {
                        logger.error(e.getMessage(), e);
                        retStat = 1;
                    } catch (CancellationException e) {
                        retStat = 1;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        retStat = 1;
                        stop = true;
                        break;
                    }
                }
            } finally {
                pdbService.shutdownNow();
            }
        }
        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Upgrades one PDB; called by the PDB tasks
     *
     * @param pdbName      the PDB
     * @param upgradeLevel its level
     * @return 0 on success, else an error code
     */
    int upgradePdb(final String pdbName, final UpgradeLevel upgradeLevel) {
        return upgradeContainer(pdbName, upgradeLevel);
    }

    /**
     * Runs the driver in one container and follows it with a monitor
     *
     * @param containerName the container, null for a non-CDB
     * @param upgradeLevel  level of the container
     * @return 0 on success, else an error code
     */
    private int upgradeContainer(final String containerName, final UpgradeLevel upgradeLevel) {
        logger.info(lang.entxt("START"));
        final String conKey = containerName != null ? containerName : upgCfg.getSID();
        if (stop) {
            logger.info(lang.entxt("STOP"));
            return 1;
        }
        final SimpleState state = SimpleState.newInstance();
        saveToConName(conKey, ContextValues.progress_dbupgrade, state);
        saveToConName(conKey, ContextValues.container_stage, getJob().getStage());
        saveToConName(conKey, ContextValues.container_status, Status.RUNNING);

        int retStat = 0;
        final boolean isPdb = containerName != null && !upgCfg.isContainerRoot(containerName);
        if (isPdb && !database.isDBOpened(containerName, false)) {
            retStat = dbUpgOpen.openPdb(database, containerName, !upgCfg.isPatchingInNormalMode(), upgradeLevel);
            if (retStat != 0) {
                logger.errorBoth("DBOPEN_FAILED", containerName, upgCfg.getDbName());
            }
        }

        if (retStat == 0) {
            saveSqlWarnings(containerName);
            retStat = runDriver(containerName, conKey, state);
        }

        final String dbName = upgCfg.getDbName();
        addJobContext(dbUpgUtils.getSuccessFailureName(containerName, dbName, datapatchRu.getPrefix()),
                Integer.toString(retStat));
        if (retStat == 0) {
            state.updateProgress(100);
            final DbPostUpgActions dbPostUpgActions = new DbPostUpgActions(upgCfg, logger, datapatchRu.getOraHome(),
                    getJob().getJobId(), executeSql, dbUpgUtils, dbUpgOpen);
            dbPostUpgActions.performActionsAfterUpgrade(containerName, database, upgradeLevel);
            saveToConName(conKey, ContextValues.container_status, Status.FINISHED);
            if (upgradedContainers != null) {
                upgradedContainers.offer(conKey);
            }
        } else {
            saveToConName(conKey, ContextValues.container_status, Status.ERROR);
        }
        pulse();
        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Runs the driver of one container with its monitor
     */
    private int runDriver(final String containerName, final String conKey, final SimpleState state) {
        final String dbName = upgCfg.getDbName();
        final long maxNoOfPhases = dbUpgUtils.getPhaseCount(utilities, checkForErrors, executeProcess, executeSql,
                datapatchRu, containerName);
        final File resumeFile = new File(dbUpgUtils.getResumeName(containerName, dbName));

        final List<UpgradePercentage> upgradePercentages = PERCENTAGES.computeIfAbsent(dbName,
                k -> new CopyOnWriteArrayList<>());
        final String displayName = upgCfg.isCdb() ? containerName : dbName.toLowerCase(Locale.ENGLISH);
        synchronized (upgradePercentages) {
            upgradePercentages.removeIf(p -> p.getConName().equalsIgnoreCase(displayName));
            upgradePercentages.add(new UpgradePercentage(displayName, lang.txt("UPGRADE_COMPLETED", "0%")));
        }

        final String prefix = upgCfg.isRunRu() ? datapatchRu.getPrefix() : "";
        final String driverLog = AbstractRunCallable.upgLogName(upgCfg, dbUpgUtils, prefix, formattedDate,
                containerName);
        final CatctlThreadMon monitor = new CatctlThreadMon(upgCfg, driverLog, resumeFile, logger, containerName,
                maxNoOfPhases, todaysDate, tableBuilder, upgradePercentages, PERCENTAGES, getJob().getJobId());
        monitors.add(monitor);
        saveToConName(conKey, ContextValues.catctl_monitor_threads, monitor.getCatctlThreadMonitorId().getName());

        final AbstractRunUpgrade upgrade = upgCfg.isRunRu()
                ? new CallDatapatch(containerName, database, upgCfg, logger, checkForErrors, resumeFile, formattedDate,
                        dbUpgUtils, getJob().getJobId())
                : new CallUpgrade(containerName, database, upgCfg, logger, checkForErrors, resumeFile, formattedDate,
                        dbUpgUtils, getJob().getJobId());
        final int retStat = stop ? 1 : upgrade.doUpgrade();
        monitor.stopExecuting(retStat);
        monitors.remove(monitor);
        if (retStat == 0) {
            state.updateProgress(100);
        }
        logger.info(lang.entxt("LOG_TWO_VALUES", conKey, retStat));
        return retStat;
    }

    /**
     * Keeps the PL/SQL warnings setting of the container, to put it back after the upgrade
     */
    private void saveSqlWarnings(final String containerName) {
        final SetPLSqlWarnings<?, ?, ?, ?> setPLSqlWarnings = new SetPLSqlWarnings<>(this.job,
                upgCfg, containerName, logger, datapatchRu.getOraHome(), executeSql, checkForErrors);
        try {
            setPLSqlWarnings.saveSqlWarnings();
        } catch (SQLException e) {
            logger.warn(lang.entxt("SQLPLUS_BUF") + e.getMessage(), e);
        }
    }

    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        stop = true;
        final ExecutorService service = pdbService;
        if (service != null) {
            for (Runnable queued : service.shutdownNow()) {
                if (queued instanceof Future) {
                    ((Future<?>) queued).cancel(false);
                }
            }
        }
        executeProcess.destroyAllProcesses();
        AbortCatctlThread.destroyAll(upgCfg.path(UpgradeDirectory.DBUPGRADE_DIR.name()) + Constants.FILE_SEP
                + "catctl_abort.txt");
        for (CatctlThreadMon monitor : monitors) {
            monitor.stopExecuting(1);
        }
        monitors.clear();
        logger.info(lang.entxt("STOP"));
    }
}
