package oracle.upgrade.autoupgrade.dbchecks.pc;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import oracle.commons.pojo.tracing.Status;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.console.cmds.status.StatusUtils;
import oracle.upgrade.autoupgrade.dbupgrade.DbUpgUtils;
import oracle.upgrade.autoupgrade.ddbu.HostMeta;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.Quantifiable;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.AppUtils;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The proactive executor runs checks on containers in parallel.
 * <p>
 * As soon a container (identified by its name) arrives in the queue,
 * it lends this container a thread of the pool, which runs the checks
 * for that container.
 * <p>
 * The proactive executor supports two operations:
 * <ol>
 *     <li>turbo and</li>
 *     <li>execution of checks</li>
 * </ol>
 */
public class ProactiveExecutor extends BackBone implements Stoppable {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final ThreadPoolExecutor executorService;
    private final BlockingQueue<String> postContainerOps; // Names of the containers to be processed
    private final List<Future<String>> workingQueue;
    private final UpgradeSettings settings;
    private final int threads;   // only used in turbo mode
    private Thread thread = null;   // Listener thread
    private boolean started = false;
    private boolean interrupted = false;

    /**
     * Builds the proactive executor.
     * Executor won't start working until calling
     * method {@link ProactiveExecutor#start()}
     */
    public ProactiveExecutor(UpgradeConfig uc,
                             UpgLogger logger,
                             BlockingQueue<String> postContainerOps,
                             int jobId,
                             UpgradeSettings settings) {
        super(jobId);
        this.settings = settings;
        this.uc = uc;
        this.logger = logger;
        this.postContainerOps = postContainerOps;
        this.threads = new DbUpgUtils(uc, logger).getNumOfPdbsToRun();
        final int minCorePoolSize = Math.max(threads / 4, 1);
        final int maxCorePoolSize = Math.max(threads / 4, 1);
        final int maxQueueSize = uc.getPdbList().size() + 1;
        final int keepAlive = 10;   // seconds
        final BlockingQueue<Runnable> threadPoolQueue = new ArrayBlockingQueue<>(maxQueueSize);
        final String prefix = "pc-exec-" + jobId;
        logger.info(lang.entxt("PE_M6", prefix, minCorePoolSize, maxCorePoolSize, maxQueueSize));
        executorService = new ThreadPoolExecutor(minCorePoolSize, maxCorePoolSize, keepAlive, TimeUnit.SECONDS,
            threadPoolQueue, UpgradeUtilities.threadPoolFactory(prefix)
            );
        workingQueue = new CopyOnWriteArrayList<>();
    }

    /**
     * Starts the listener thread which submits the checks of each incoming container
     * to the ThreadPoolExecutor.
     */
    public void start() {
        started = true;
        logger.info(lang.txt("START"));
        thread = new Thread(this::activeListener, "pexecutor-" + getJob().getJobId());
        thread.setDaemon(true);
        thread.start();
        logger.info(lang.txt("END"));
    }

    private void activeListener() {
        logger.info(lang.txt("START"));
        try {
            // Loop over the incoming containers
            while (!executorService.isTerminated()) {
                // waits for whatever container to come in
                final String conName = postContainerOps.take();
                logger.info(lang.entxt("PEQ_M2", conName));    // sid - container name obtained
                if (conName.equals("CDB$ROOT")) {
                    // CDB$ROOT is skipped, only PDBs are processed here
                    continue;
                }
                // Queueing the checks of the container for parallel execution
                workingQueue.add(executorService.submit(() -> {
                    checksExecution(conName);
                    return conName;
                }));
            }
        } catch (InterruptedException ie) {
            // The take() can be interrupted
            stopNow();
        } finally {
            // shutdown immediately
            executorService.shutdownNow();
        }
        logger.info(lang.txt("END"));
    }

    /**
     * Checks if the proactive executor is still working
     *
     * @return true if it has been started, not interrupted and not all PDBs are done, false otherwise
     */
    public boolean isWorking() {
        if (interrupted) return false;
        if (!started) return false;
        return !everythingIsDone();
    }

    /**
     * Checks if all PDBs are done. It will count the local PDBs, the local PDBs with errors
     * and the remote PDBs. If the sum reaches the total of PDBs, then everything is considered as completed.
     * @return true if the number of processed PDBs equals the total number of PDBs
     */
    public boolean everythingIsDone() {
        final int localPDBsProcessed = pdbsProcessedLocally();
        final int localPDBsWithErrors = containersWithErrors();
        final int remotePDBsProcessed = pdbsProcessedRemotely();
        final int totalPDBsThatWillBeProcessed = countTotalPDBs();
        logger.info(lang.entxt("DUT_M8", localPDBsProcessed, localPDBsWithErrors, remotePDBsProcessed, totalPDBsThatWillBeProcessed));
        final int PDBsAlreadyProcessed = localPDBsProcessed + remotePDBsProcessed + localPDBsWithErrors;
        return PDBsAlreadyProcessed == totalPDBsThatWillBeProcessed;
    }

    /**
     * Counter of PDBs with errors during DBUPGRADE
     * @return number of PDBs with errors during DBUPGRADE
     */
    private int containersWithErrors() {
        int upgErrorsInConNames = 0;
        for(final String pdbName : uc.getPdbNamesList(Stage.DBUPGRADE)){
            final Optional<Status> opcStatus = getFromConName(pdbName, ContextValues.container_status);
            if(!opcStatus.isPresent()) continue;
            final Status status = opcStatus.get();
            if(status != Status.ERROR) continue;
            upgErrorsInConNames ++;
        }
        return upgErrorsInConNames;
    }

    /**
     * Counter of local PDBs whose checks have completed
     * @return number of local PDBs whose checks have completed
     */
    private int pdbsProcessedLocally() {
        int PDBsAlreadyProcessed = 0;
        for (Future<String> future : workingQueue) {
            if (future.isDone()) {
                // Done either normally or with an exception
                PDBsAlreadyProcessed++;
            }
        }
        return PDBsAlreadyProcessed;
    }

    /**
     * Counter of remote PDBs whose current stage is at 100% progress
     * @return number of remote PDBs processed
     */
    private int pdbsProcessedRemotely() {
        // Not distributed, no remote PDBs processed
        if (!UpgradeUtilities.isDistributedUpgrade(uc)) {
            return 0;
        }
        // Getting information about hosts from cluster cache
        final Optional<List<HostMeta>> opcHostMetas = getFromCache(ContextValues.all_hosts_meta_info);
        if (!opcHostMetas.isPresent()) return 0;
        final List<HostMeta> hostMetas = opcHostMetas.get();
        int remotePDBProcessed = 0;
        // Iterating over the hosts
        for (final HostMeta hostMeta : hostMetas) {
            // Iterating over the container names
            for (final String conName : hostMeta.getPDBs()) {
                // Getting current stage for this container
                final Optional<Stage> opcStage = getFromConName(conName, ContextValues.container_stage);
                if (!opcStage.isPresent()) {
                    continue;
                }
                final Stage stage = opcStage.get();
                // Getting the context value holding the Quantifiable of the stage, if any
                final Optional<ContextValues> opcVal = StatusUtils.stageToContextValue(stage);
                if (!opcVal.isPresent()) {
                    // No progress available for this stage
                    continue;
                }
                final ContextValues contextValue = opcVal.get();
                final Optional<Quantifiable> opcQuantifiable = getFromConName(conName, contextValue);
                if (!opcQuantifiable.isPresent()) {
                    // The progress of this % is unknown
                    continue;
                }
                final Quantifiable quantifiable = opcQuantifiable.get();
                // Only a stage completed at 100% counts as processed
                logger.info(lang.entxt("DUT_M4", conName, stage.name(), quantifiable.getProgress()));
                if (quantifiable.getProgress() < 100) {
                    continue;
                }
                remotePDBProcessed++;
            }
        }
        return remotePDBProcessed;
    }

    /**
     * Count of PDBs listed for stage PDBSUPG.
     * @return total number of PDBs that will be processed
     */
    private int countTotalPDBs() {
        return uc.getPdbNamesList(Stage.PDBSUPG).size();
    }

    /**
     * Turbo mode will let the pool to achieve the maximum number of threads
     * that are defined during the construction of the proactive executor.
     * <p>
     * It flags the turbo mode in the job context and raises the core and
     * maximum pool size of the {@link ThreadPoolExecutor} to that number.
     * Does nothing if the executor has not been started.
     */
    public void turboMode() {
        if (!started) return;
        logger.info(lang.txt("START"));
        addJobContext(TurboAttr.TurboKey.name(), "");
        logger.info(lang.entxt("PE_M1", executorService.getActiveCount()));
        logger.info(lang.entxt("PE_M5", thread));
        // Check of existing setup before ensuring the turbo mode
        final int corePoolSize = executorService.getCorePoolSize();
        final int maxPoolSize = executorService.getMaximumPoolSize();
        logger.info(lang.entxt("PE_M3", corePoolSize, maxPoolSize));
        // We will adjust first the max number of threads, and then the core threads
        executorService.setMaximumPoolSize(threads);
        executorService.setCorePoolSize(threads);
        // Log the resulting pool sizes
        final int newCorePoolSize = executorService.getCorePoolSize();
        final int newMaxPoolSize = executorService.getMaximumPoolSize();
        logger.info(lang.entxt("PE_M4", newCorePoolSize, newMaxPoolSize));
        try {
            TimeUnit.SECONDS.sleep(2); // give the pool time to pick up work before logging the active count
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        logger.info(lang.entxt("PE_M2", executorService.getActiveCount()));
        logger.info(lang.txt("END"));
    }

    /**
     * Executes {@link ContainerExecutor} given a container name
     * @param conName container name
     */
    public void checksExecution(final String conName) {
        if (AppUtils.hasAppContainers(uc)) {
            // skip AppCon
            return;
        }
        logger.info(lang.entxt("START"));
        final boolean pureUpgradeMode = settings.getDepMode() == DeployMode.UPGRADE && !settings.isFollower();
        if (pureUpgradeMode) {
            // Return only in pure upgrade mode, followers (remote) can run checks in pdbs asynchronously
            return;
        }
        logger.info(lang.entxt("DUT_M2", conName));
        final ContainerExecutor containerExecutor = new ContainerExecutor(conName, uc, logger, this.getJob().getJobId());
        containerExecutor.execute();
        logger.info(lang.entxt("END"));
    }

    @Override
    public void stopNow() {
        if (interrupted) {
            logger.info(lang.entxt("DUT_M9"));
            return;
        }
        logger.info(lang.entxt("START"));
        // shutdown local pool immediately
        executorService.shutdownNow();
        if (thread != null) {
            thread.interrupt();
        }
        interrupted = true;
        logger.info(lang.entxt("START"));
    }

}
