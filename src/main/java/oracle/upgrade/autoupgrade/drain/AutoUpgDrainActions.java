/*
 * Runs the drain stage of an upgrade job. The constructor reads the work option and configuration
 * flags and builds two things: an ordered queue of global drain steps, and a list of per-container
 * step queues. runDrainActions runs the global steps one at a time. Each global step that succeeds
 * records a key in the job context, so a later run of the job skips it. The container steps then
 * run in parallel on a fixed thread pool, and their failures become UPG1710 or a user abort. The
 * volatile stop flag, set by stopNow, is checked between these phases and raises JobAbortRequest.
 */
package oracle.upgrade.autoupgrade.drain;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.UserAbortRequest;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;
import oracle.commonx.errors.JobAbortRequest;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.AddTDEJobContext;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CheckPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ConfigureNewPDBForUpgrade;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CreatePluggableDatabase;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ExportRmanBackup;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ImportTDEKeys;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.OpenKeyStore;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.PerformDescribe;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.QuickPluginCompatibility;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ReuseASMDataFiles;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ReuseDataFileStage;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.SavePdbState;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.UseKeyValidateOpen;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG0600;
import oracle.upgrade.autoupgrade.utils.errors.UPG1710;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Job, progress and job-context access (getJob, progress, addJobContext, getFromCache) come from
 * BackBone, and Stoppable lets the job be aborted through stopNow.
 */
public class AutoUpgDrainActions extends BackBone implements Stoppable {

    private final Language lang = Language.getInstance();

    /**
     * Job logger passed in by the caller, used for stage-level messages, abort notices and errors,
     * while detailed step output goes to drainLogger.
     */
    private final UpgLogger logger;

    /**
     * Stage logger writing the drain log file, shared with every step built here, and stopped at
     * the end of runDrainActions whether it succeeds or fails.
     */
    private final UpgLogger drainLogger;

    /**
     * Built once in the constructor and used by WindowsWork and by the windowsWorkReinstate and
     * deleteUpgService delegations.
     */
    private final DispatcherHelperEngine dispatcherHelperEngine;

    /**
     * FIFO of steps run one after another; a step leaves the queue only after it succeeds or is
     * found already completed, so a failing step stays at the head.
     */
    private final Queue<DrainStep> globalDrainSteps = new LinkedList<>();

    /**
     * Per-container step queues, submitted to a thread pool only after every global step has
     * finished.
     */
    private final List<ContainerStep> containerSteps = new ArrayList<>();

    /**
     * Volatile so that a stopNow call from another thread is seen by the thread running
     * runDrainActions.
     */
    private volatile boolean stop = false;

    public AutoUpgDrainActions(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.logger = logger;
        // The file name is lowercased before the appender is created, so a SID of ORCL gives
        // drain_orcl.log in the drain directory.
        String lName = "drain_" + uc.getSID() + ".log";
        drainLogger = new UpgLoggerBuilder(uc.path(UpgradeDirectory.DRAIN_DIR.name()))
                .newAppender(lName.toLowerCase())
                .shareLocalLoggers(logger)
                // Share incident stuff
                .shareIncidentLoggers(logger)
                .debug(logger.isDebug())
                .create();
        drainLogger.info(lang.entxt("STARTING_DRAIN_LOGGER"));
        // Source database handle for the job's current stage name, used only to build the
        // dispatcher engine.
        Database db = Database.useSource(drainLogger, uc, getJob().getStageName());
        dispatcherHelperEngine = new DispatcherHelperEngine(uc, drainLogger, db, jobId);
        // sameverpdb and unplugRelocate get no global steps, and only unplugRelocate gets
        // container steps, so sameverpdb runs nothing in this stage.
        if (uc.getWorkOption() != WorkOption.sameverpdb && uc.getWorkOption() != WorkOption.unplugRelocate) {
            globalDrainSteps.add(new BackupSpFile(uc, drainLogger, getJob().getJobId()));
            // Standby deployments skip the text file list and the saving of database state.
            if (!uc.getWorkOption().isStandbyDeploy()) {
                globalDrainSteps.add(new TextFileList(uc, drainLogger, getJob().getJobId()));
                globalDrainSteps.add(new SaveDBState(getJob(), uc, drainLogger));
            }
            if (uc.isDeferStandbyLogShipping()) {
                globalDrainSteps.add(new DeferStandby(uc, drainLogger, getJob().getJobId()));
            }
            if (!uc.getStopRedoApply().isEmpty()) {
                globalDrainSteps.add(new StopRedoApply(uc, drainLogger, getJob().getJobId()));
            }
            if (uc.getWorkOption().isStandbyDeploy()) {
                globalDrainSteps.add(new StBySpFileCopy(uc, drainLogger, getJob().getJobId()));
            }

            WorkOption workOption = uc.getWorkOption();
            // Broker files are copied only for in-place upgrades or standby deployments, and only
            // when the broker is enabled.
            boolean isAValidScenario = workOption.isInPlaceUpgrade() || workOption.isStandbyDeploy();
            if (uc.isBrokerEnabled() && isAValidScenario) {
                globalDrainSteps.add(new BrokerFileCopy(uc, drainLogger, getJob().getJobId()));
            }

            if (uc.isSourceDataGuard()) {
                globalDrainSteps.add(new TnsNamesDG(uc, drainLogger, getJob().getJobId()));
                globalDrainSteps.add(new SQLNetDG(uc, drainLogger, getJob().getJobId()));
            }

            // An emcli path equal to N/A, in any case, means no agent blackout step is queued.
            if (!uc.getWorkOption().pluginBeforeUpgrade() && !uc.getEmcliPath().equalsIgnoreCase("N/A")) {
                globalDrainSteps.add(new BlackoutOemAgent(uc, drainLogger, getJob().getJobId()));
            }
            // Normal-mode patching outside plugin-before-upgrade and standby flows creates the
            // final spfile, and when compatible is raised that step is queued first.
            if (uc.isPatchingInNormalMode()
                    && !uc.getWorkOption().pluginBeforeUpgrade()
                    && !uc.getWorkOption().isStandbyDeploy()) {
                if (uc.isRaiseCompatible()) {
                    globalDrainSteps.add(new DrainUpdateCompatibleAfterPfile(uc, drainLogger, getJob().getJobId()));
                }
                globalDrainSteps.add(new DrainCreateFinalSpfile(uc, drainLogger, getJob().getJobId()));
            }

            if (!uc.getWorkOption().pluginBeforeUpgrade()) {
                globalDrainSteps.add(new WalletCopy(uc, drainLogger, getJob().getJobId()));
            }

            // Queued in every branch that reaches this point; the step itself checks the work
            // option and CRS settings and may return without doing anything.
            globalDrainSteps.add(new RACConfigForUpgrade(uc, drainLogger, getJob().getJobId()));
            if (!uc.getWorkOption().pluginBeforeUpgrade()) {
                globalDrainSteps.add(new PasswordFileCopy(uc, drainLogger, getJob().getJobId()));
                // Exactly one OS-specific step is queued: WindowsWork uses the dispatcher engine,
                // and PosixWork shuts down the source database unless RAC rolling is set.
                if (Constants.IS_WINDOWS) {
                    globalDrainSteps.add(new WindowsWork(drainLogger,
                            dispatcherHelperEngine, getJob().getJobId()));
                } else {
                    globalDrainSteps.add(new PosixWork(uc, drainLogger, getJob().getJobId()));
                }
                if (!uc.getWorkOption().isStandbyDeploy()
                        && uc.isPatchingInNormalMode()) {
                    globalDrainSteps.add(new DrainSystemUpdates(uc, drainLogger, getJob().getJobId()));
                }
            } else {
                // Plugin-before-upgrade flows replace the password, OS and system update steps
                // with one container step for each PDB in the configuration.
                for (Container container : uc.getPdbList()) {
                    NonCDBToPDBProperties properties = new NonCDBToPDBProperties.NonCDBBuilder()
                            .job(jobId).logger(drainLogger).uc(uc).container(container).stage(Stage.DRAIN).build();
                    // The RMAN export goes into the global queue, so it runs sequentially before
                    // any container step starts; it needs a source version at or above
                    // Version.V122.
                    if (uc.isExportRmanBackup()
                            && UpgradeUtilities.cmpVersions(uc.getSourceVersion(),
                            Version.V122) >= 0) {
                        globalDrainSteps.add(new ExportRmanBackup(properties));
                    }
                    // Steps run in this list order, and ImportTDEKeys appears twice: with true
                    // before CreatePluggableDatabase, and with false after
                    // ConfigureNewPDBForUpgrade.
                    Queue<DrainStep> pdbStep  = new LinkedList<>(Arrays.asList(
                            new QuickPluginCompatibility(properties),
                            new AddTDEJobContext(properties),
                            new PerformDescribe(properties, true),
                            new ReuseASMDataFiles(properties),
                            new CheckPluginCompatibility(properties),
                            new ImportTDEKeys(properties, true),
                            new CreatePluggableDatabase(properties),
                            new OpenKeyStore(properties, ExecutionEnv.SelectDB.TARGET_CDB),
                            new ConfigureNewPDBForUpgrade(properties),
                            new ImportTDEKeys(properties, false)
                    ));
                    pdbStep.add(new UseKeyValidateOpen(properties));
                    // The save-state step is appended last, and only when this container's PDB
                    // options ask to keep the saved state.
                    if(uc.getPdbOptions(container).isKeepPdbSaveState()) {
                        pdbStep.add(new SavePdbState(properties, ExecutionEnv.SelectDB.TARGET_CDB, false));
                    }
                    containerSteps.add(ContainerStep.newInstance(container, pdbStep, this, drainLogger));
                }
            }
        }else {
            // unplugRelocate builds one container step for each cloned database, using the
            // container that getContainerOrElse resolves.
            if(uc.getWorkOption() == WorkOption.unplugRelocate) {
                for(ClonedDB clonedDB : uc.getClonedDBs()) {
                    Container container = clonedDB.getContainerOrElse(uc);
                    NonCDBToPDBProperties properties = new NonCDBToPDBProperties.NonCDBBuilder()
                            .job(jobId).logger(drainLogger).uc(uc).container(container).stage(Stage.DRAIN).build();
                    List<DrainStep> pdbSteps ;
                    // A clone on the same system also runs the quick compatibility check and the
                    // describe; any other clone only adds the TDE job context.
                    if(clonedDB.isSameSystem()) {
                        pdbSteps = Arrays.asList(new QuickPluginCompatibility(properties),
                                new AddTDEJobContext(properties),
                                new PerformDescribe(properties, true));
                    }else {
                        pdbSteps = Collections.singletonList(new AddTDEJobContext(properties));
                    }
                    Queue<DrainStep> pdbStepQueue = new LinkedList<>(pdbSteps);
                    containerSteps.add(ContainerStep.newInstance(container, pdbStepQueue, this, drainLogger));
                }
            }
        }
    }

    /**
     * The method can throw JobAbortRequest on stop, the failing step's AutoUpgException (other
     * exceptions are wrapped in UPG0600), UserAbortRequest, or UPG1710 after a container failure.
     */
    public void runDrainActions() throws AutoUpgException {
        try {
            drainLogger.info(lang.entxt("EXECUTING_DRAIN"));
            // Progress starts at 1 and reaches 100 only after every global and container step has
            // succeeded.
            progress.updateProgressPercentage(1);
            LocalDateTime start = LocalDateTime.now();

            DrainStep step;
            // peek, not poll, keeps a failing step at the head of the queue instead of dropping
            // it.
            while((step = globalDrainSteps.peek()) != null) {
                if (stop) {
                    logger.info(lang.entxt("ABORT_DRAIN_STEP"));
                    progress.addProgressEvent(CommonProgressStatus.ABORTED, lang.entxt("ABORT_DRAIN_STEP"));
                    throw new JobAbortRequest();
                }
                String className = UpgradeUtilities.getClassName(step.getClass());
                // A step whose key is already in the job context, written by an earlier run of
                // this job, is reported as skipped and not executed again.
                if (drainStepAlreadyCompleted(step, null)) {
                    drainLogger.info(lang.entxt("SKIPPING_DRAIN_STEP", className));
                    progress.addProgressEvent(CommonProgressStatus.SKIPPED, className);
                    globalDrainSteps.remove();
                    continue;
                }

                // Start job
                drainLogger.info(lang.entxt("EXECUTING_DRAIN_STEP", className));
                updateMessage(step.getMessage());
                try {
                    step.executeStep();
                } catch (AutoUpgException e) {
                    // Both catch blocks report the failure to progress, log the step's own error
                    // text when it has one, and rethrow without marking the step completed, so a
                    // rerun executes it again.
                    DrainProgressHelper.processAuException(this, step, logger, e);
                    if (step.getErrorMessage().isPresent()) {
                        drainLogger.error(step.getErrorMessage().get());
                        logger.error(step.getErrorMessage().get());
                    }
                    throw e;
                } catch (Exception ee) {
                    // Any exception that is not an AutoUpgException is wrapped in UPG0600, with
                    // its localized message as the status text.
                    AutoUpgException e = new UPG0600(ee, ee.getLocalizedMessage());
                    e.setStatusErrorMsg(ee.getLocalizedMessage());
                    DrainProgressHelper.processAuException(this, step, logger, e);
                    if (step.getErrorMessage().isPresent()) {
                        drainLogger.error(step.getErrorMessage().get());
                        logger.error(step.getErrorMessage().get());
                    }
                    throw e;
                }
                globalDrainSteps.remove(); // Only remove if valid
                // The completion key is written only after the step returned normally, so it marks
                // steps that really finished.
                setDrainStepCompleted(step, null);
                progress.addProgressEvent(CommonProgressStatus.FINISHED, className);
            }

            // One thread per container plus one, capped at half the cores (integer division) plus
            // one. With 8 cores and 3 containers, min(5, 4) gives 4 threads; with no containers
            // the pool has 1 thread and nothing is submitted.
            int threadPoolSize = Math.min(Constants.CPU_CORES / 2 + 1, containerSteps.size() + 1);
            ExecutorService executorService = Executors.newFixedThreadPool(threadPoolSize,
                    UpgradeUtilities.threadPoolFactory("drain-" + getJob().getJobId()));
            CompletionService<String> completionService = new ExecutorCompletionService<>(executorService);
            List<Future<String>> futures = new ArrayList<>();
            // Every container step is submitted before the stop check, so an abort here cancels
            // running work through shutdownNow in the finally block.
            for (ContainerStep containerStep : containerSteps) {
                futures.add(completionService.submit(containerStep));
            }
            Exception error = null;
            try {
                if (stop) {
                    logger.info(lang.entxt("ABORT_DRAIN_STEP"));
                    progress.addProgressEvent(CommonProgressStatus.ABORTED, lang.entxt("ABORT_DRAIN_STEP"));
                    throw new JobAbortRequest();
                }
                // Results are awaited in submission order, not completion order, even though a
                // CompletionService wraps the executor.
                for (int i = 0;i < futures.size();i++) {
                    try {
                        String conName = futures.get(i).get();
                        // rem counts this container and those still to be awaited: with 3 futures,
                        // the first result reports 3 and the last reports 1.
                        int rem = futures.size() - i;
                        logger.info(lang.entxt("AUDA_M2", conName, rem));
                        updateMessage(lang.txt("AUDA_M5", rem, futures.size()));
                    } catch (ExecutionException e) {
                        updateMessage(lang.txt("AUDA_M3"));
                        error = e;
                        logger.warn(e.getMessage(), e);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag and stops waiting; tasks still running are
                        // interrupted by shutdownNow.
                        Thread.currentThread().interrupt();
                        updateMessage(lang.txt("AUDA_M4"));
                        error = ie;
                        break;
                    }
                }
            } finally {
                executorService.shutdownNow();
            }
            // Checked again, so a stop requested while containers were running takes precedence
            // over any container error.
            if (stop) {
                logger.info(lang.entxt("ABORT_DRAIN_STEP"));
                progress.addProgressEvent(CommonProgressStatus.ABORTED, lang.entxt("ABORT_DRAIN_STEP"));
                throw new JobAbortRequest();
            }
            // Test if user want to stop autoupgrade
            Optional<ReuseDataFileStage> reuseOption = getFromCache(ContextValues.stopAutoUpgrade);
            // A container failure becomes a UserAbortRequest when the cached stopAutoUpgrade value
            // is RESULT; without an error the cached value is ignored.
            if (error != null && reuseOption.isPresent()) {
                ReuseDataFileStage reuseDataFileStage = reuseOption.get();
                if (reuseDataFileStage == ReuseDataFileStage.RESULT) {
                    throw new UserAbortRequest();
                }
            }
            // Any other container failure, including an interruption, is reported as UPG1710
            // wrapping the last recorded exception.
            if (error != null) {
                throw new UPG1710(error);
            }
            LocalDateTime end = LocalDateTime.now();
            // Elapsed time in whole seconds, from before the first global step to after the last
            // container result.
            logger.info(lang.entxt("AUDA_M1", start.until(end, ChronoUnit.SECONDS)));
            progress.updateProgressPercentage(100);
            progress.updateProgressStatusSuccess();
        } finally {
            logger.info(lang.entxt("END"));
            // Runs on success and on every exception, so the drain stage logger is always stopped
            // once this method exits.
            drainLogger.stopStageLogger();
        }
    }

    /**
     * The finishing message is logged only on success; a failure is logged to both outputs under
     * WINDOWS_REINSTATE_FAILURE and then rethrown.
     */
    public void windowsWorkReinstate() throws CommonException {
        logger.info(lang.entxt("STARTING_WINDOWS_REINSTATE"));
        try {
            dispatcherHelperEngine.windowsWorkReinstate();
        } catch (AutoUpgException aue) {
            logger.errorBoth("WINDOWS_REINSTATE_FAILURE", aue.getMessage());
            throw aue;
        }
        logger.info(lang.entxt("FINISHING_WINDOWS_REINSTATE"));
    }

    /**
     * Pure delegation: isRestore is passed through unchanged, and any exception propagates to the
     * caller.
     */
    public void deleteUpgService(boolean isRestore) throws CommonException {
        dispatcherHelperEngine.deleteUpgService(isRestore);
    }

    /**
     * Store key linked with drain step class
     * @param step drain step to store
     * @param <T> reflex of drain step type
     */
    <T extends DrainStep> void setDrainStepCompleted(T step, Container container) {
        // The stored value is empty, because drainStepAlreadyCompleted tests only whether the key
        // is present.
        String key = getDrainStepKey(step, container);
        drainLogger.info(lang.entxt("COMPLETED_DRAIN_STEP", UpgradeUtilities.getClassName(step.getClass()), key));
        addJobContext(key, "");
    }

    /**
     * Test if step was completed
     * @param step step to test
     * @param <T> drain step type, reflex
     * @return true if step was completed
     */
    <T extends DrainStep> boolean drainStepAlreadyCompleted(T step, Container container) {
        // Casts the job to UpgradeJob to read its context; a call with a container looks up that
        // container's own key.
        return ((UpgradeJob) getJob()).getJobContext(getDrainStepKey(step, container)).isPresent();
    }

    /**
     * Create storage key for drain step
     * @param step create a key
     * @param container container if step is linked with container
     * @param <T> reflex tpe
     * @return Storage key
     */
    private <T extends DrainStep> String getDrainStepKey(T step, Container container) {
        // Steps implementing AltDrainKey supply their own key, which is returned as is, without
        // the lowercasing applied below.
        if (step instanceof AltDrainKey) {
            return ((AltDrainKey)step).getDrainStepKey(container);
        }
        String className = UpgradeUtilities.getClassName(step.getClass());
        String key;
        // If getClassName yields PosixWork, container PDB1 gives drainstep-posixwork-pdb1, and a
        // null container gives drainstep-posixwork.
        if (container != null) {
            key = "drainstep-" + className + "-" + container.getName();
        } else {
            key = "drainstep-" + className;
        }
        // Lowercasing means container names that differ only in case map to the same key.
        return key.toLowerCase();
    }


    /**
     * Only sets the flag; runDrainActions notices it at its next check, not in the middle of a
     * running step.
     */
    @Override
    public void stopNow() {
        stop = true;
    }
}
