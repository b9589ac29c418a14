package oracle.upgrade.autoupgrade.clonepdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.dbupgrade.PDBUpgUtils;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.migration.DatabaseCloner;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgInterruptedException;
import oracle.upgrade.autoupgrade.utils.errors.UPG4016;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.progress.ProgressManager;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Orchestrator class that manages all the cloning jobs. This class will instantiate one DatabaseCloner
 * object per PDB to clone (A copy from another DB has been instructed). Then it will wait for all the
 * clones to end to continue with the process.
 * CloneOrchestrator will also manage the threadPool to be used in the cloning jobs
 * */

public class CloneOrchestrator extends BackBone implements AutoUpgAction, Stoppable {

    /**
     * {@link UpgradeConfig} container. Facilitating access to all required
     * configuration parameters.
     */
    private final UpgradeConfig uc;

    /**
     * Global thread pool for the cloning of PDBs
     * */
    private ExecutorService createPdbService;

    private final List<Future<Void>> futures = new ArrayList<>();

    private final AutoPDBRefreshOrchestrator refreshOrchestrator;

    private final UpgLogger logger;

    /**
     * lang acts as our message factory
     */
    private final Language lang = Language.getInstance();

    /**
     * Build an orchestrator class.
     * */
    public CloneOrchestrator(int jobId, UpgLogger logger, UpgradeConfig uc) {
        super(jobId);
        this.uc = uc;
        this.refreshOrchestrator = new AutoPDBRefreshOrchestrator(jobId, logger, uc);
        this.logger = logger;
    }

    /**
     * Execute cloning jobs
     * */
    @Override
    public boolean executeStage() throws AutoUpgException {
        logger.info(lang.entxt("START"));

        try {
            int size = resolvePdbInParallel();
            logger.info(lang.entxt("CLONE_POOL_SIZE", size, job.getJobId()));

            createPdbService = Executors.newFixedThreadPool(size, UpgradeUtilities.threadPoolFactory("pdb-clone-" + uc.getSID()));

            startCloning();

            waitUntilClonesDone();

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Abort, rethrowing the exception; the refresher is stopped below
            throw e;
        } finally {
            if (createPdbService != null) {
                createPdbService.shutdownNow();
            }
            refreshOrchestrator.stopNow();
        }

        progress.updateProgressStatusSuccess();
        logger.info(lang.entxt("STOP"));

        return true;
    }

    /**
     * Resolves how many PDBs are cloned in parallel.
     * It uses the median of the PDB parallel clauses if any are set, or
     * it will just use the regular parallel that we use at other places.
     * @return parallel
     * */
    protected int resolvePdbInParallel() {
        logger.info(lang.entxt("START"));
        // If we only have one PDB clone to perform, lets return one for performance of automatic calculations
        if (uc.getClonedDBs().size() == 1) {
            logger.info(lang.entxt("STOP"));
            return 1;
        }
        List<Integer> parallellValuesList = uc.getPdbOptionMap().values()
                .stream()
                .map(PDBOptions::getPdbParallelClause)
                .filter(parallelClause -> parallelClause > 0)
                .collect(Collectors.toList());

        int provisionalResult;
        if(!parallellValuesList.isEmpty()) {
            int median = medianParallelFactor(parallellValuesList);
            logger.info(lang.entxt("CLONE_MEDIAN", median, job.getJobId()));

            boolean totalThreadHigherThantTheMedian = uc.getCpu().getTotalThreads() >= median;
            logger.info(lang.entxt("CLONE_DATA",
                    uc.getCpu().getTotalThreads(), median, job.getJobId()));

            provisionalResult = totalThreadHigherThantTheMedian
                    ? uc.getCpu().getTotalThreads() / median : 1;
            logger.info(lang.entxt("CLONE_MEDIAN_RESULT", provisionalResult, job.getJobId()));
        } else {
            provisionalResult = PDBUpgUtils.calculateParallelPdbUpgrades(uc);
            logger.info(lang.entxt("CLONE_DEFAULT_RESULT", provisionalResult, job.getJobId()));
        }
        logger.info(lang.entxt("STOP"));
        return Math.min(provisionalResult, uc.getClonedDBs().size());
    }

    /**
     * Median of the given parallel factors, or 2 if none are given.
     * */
    protected int medianParallelFactor(List<Integer> numbers) {
        if(numbers == null || numbers.isEmpty()) {
            // defaults to 2 (as a defensive policy)
            return 2;
        }
        List<Integer> sorted = new ArrayList<>(numbers);
        Collections.sort(sorted);
        int n = sorted.size();

        if(n % 2 == 1) {
            //odd case, return middle element
            return sorted.get(n / 2);
        }
        //even case, return average of middle elements
        return (sorted.get((n-1)/2) + sorted.get(n/2))/2;
    }

    /**
     * Cloning
     * */
    private void startCloning() {
        String logsBase = uc.path(UpgradeDirectory.CLONEPDB_DIR.name());

        for (ClonedDB clonedDB : uc.getClonedDBs()) {

            DatabaseCloner cloner = DatabaseCloner.newInstance(clonedDB,
                    uc, refreshOrchestrator, logsBase, getJob().getJobId());

            futures.add(createPdbService.submit(cloner));

        }
        // All submitted
        createPdbService.shutdown();
    }

    private void waitUntilClonesDone() throws AutoUpgException {
        logger.info(lang.entxt("START"));

        AutoUpgException exception = null;

        // Waiting for all clone jobs to end, or if any errors, then abort.
        for (Future<Void> future : futures) {
            try {
                future.get();
            } catch (ExecutionException e) {
                // Store the cause as the RootException states that we have to shutdown the stage
                exception = new UPG4016(e.getCause());

                ProgressManager.processAuException(this, logger, exception, exception.getMessage());

            } catch (InterruptedException e) {
                // Also keep the interruption state
                Thread.currentThread().interrupt();
                AutoUpgInterruptedException ae = new AutoUpgInterruptedException(e);

                ProgressManager.processAuException(this, logger, ae, ae.getMessage());

                throw ae;
            }
        }
        // Still, need to throw the root exception, if any
        logger.info(lang.entxt("CO_ALL_CLONES_DONE"));

        if (exception != null) {
            throw exception;
        }

        logger.info(lang.entxt("END"));
    }

    @Override
    public void stopNow() {
        createPdbService.shutdownNow();
    }
}
