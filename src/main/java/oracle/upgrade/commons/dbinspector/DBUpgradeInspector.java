/*
 * Runs database inspection checks and fixups for one job, either across all containers or for a
 * single named container. Each execute method clears the temporary loggers, returns early if a
 * stop was requested, builds new loggers, and creates a fresh runner factory. That factory is
 * wired to shared state: the latch, the total-job counter, the result queues and the runtime-error
 * list. Cleanup of the loggers is repeated in a finally block. Check runs size the latch from the
 * chosen check list and pick a thread count before running; fixup runs pick their fixups, size
 * threads, set up, release the gossip latch, then execute. stopNow sets a volatile flag and
 * forwards the stop to the most recently created factories.
 */
package oracle.upgrade.commons.dbinspector;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import oracle.commons.boot.StageMapper;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.COM110;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.commons.collect.SyncMultimapLinkedList;
import oracle.upgrade.commons.dbinspector.orchestration.exec.checks.ChecksExecutor;
import oracle.upgrade.commons.dbinspector.orchestration.exec.fixups.FixUpsRunner;
import oracle.upgrade.commons.dbinspector.orchestration.factory.ChecksRunnerFactory;
import oracle.upgrade.commons.dbinspector.orchestration.factory.FixUpsRunnerFactory;
import oracle.upgrade.commons.dbinspector.orchestration.threads.ChecksCalculator;
import oracle.upgrade.commons.dbinspector.orchestration.threads.sync.CompleteMutex;
import oracle.upgrade.commons.dbinspector.orchestration.threads.sync.ContainerMutex;
import oracle.upgrade.commons.dbinspector.tools.CheckTrigger;
import oracle.upgrade.commons.dbinspector.tools.FixUpTrigger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.WLatch;

/**
 * The class for the DB Upgrade Inspector general running flow
 *
 * @param <CONFIG>  the config type
 * @param <STAGE>   the stage that implements StageMethods interface
 * @param <CONTEXT> the context enum type
 * @param <JOB>     the job type
 */
public class DBUpgradeInspector<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonBackBone<STAGE, CONTEXT, JOB> implements Stoppable {

    private final CONFIG config;
    private final SteadyData<CONFIG, STAGE> steadyData;
    private final IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils;
    private final Path beforeUpgPFile;
    private final Path duringUpgPFile;
    private final Path afterUpgPFile;
    private final Path tempDir;
    private final Path failedChecksLogName;
    private final Path logsBase;
    /**
     * Per-run temporary loggers; every execute method empties this map before filling it and again
     * in its finally block, so one map instance is reused by every run.
     */
    private final Map<String, UpgLogger> tmpLogs = new HashMap<>();
    /**
     * The same queue instance is handed to every checks factory this object creates, so results
     * from successive check runs go into one shared multimap.
     */
    private final Multimap<String, ResultGear<STAGE>> checksQueue = SyncMultimapLinkedList.create();
    private final Multimap<String, FixupResult> fixupsQueue = SyncMultimapLinkedList.create();
    /**
     * Handed to every ChecksExecutor this object builds; this class never clears it, so entries
     * from earlier check runs stay visible through getChecksWithRuntimeErrors.
     */
    private final List<ResultGear<STAGE>> checksWithRuntimeErrors = new ArrayList<>();
    /**
     * Shared by check and fixup runners; check runs reset it to the number of checks, and stopNow
     * reports its current count as the work still remaining.
     */
    private final WLatch latch = WLatch.newInstance();
    /**
     * Set from the latch count right after each reset, so the counter and the latch start every
     * check run at the same value.
     */
    private final AtomicLong totalJobs = new AtomicLong(0L);
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();
    /**
     * Starts at one; allowGossipToStart counts it down just before fixups execute, so the first
     * fixup run releases it.
     */
    private final WLatch gossipLatch = WLatch.newInstance(1);
    /**
     * Volatile so that a stop requested from another thread is seen by the next execute call; the
     * flag is only tested on entry to each execute method.
     */
    private volatile boolean stopNow = false;
    /**
     * Holds the factory from the latest run; null until a run starts, which is why stopNow guards
     * it.
     */
    private ChecksRunnerFactory<CONFIG, STAGE, CONTEXT, JOB> checksRunnerFactory = null;
    private FixUpsRunnerFactory<CONFIG, STAGE, CONTEXT, JOB> fixUpsRunnerFactory = null;

    /**
     * Create a new instance of {@link DBUpgradeInspector}
     *
     * @param builder including all the prerequisite parameters
     */
    DBUpgradeInspector(DBUIBuilder<CONFIG, STAGE, CONTEXT, JOB> builder) {
        // Every collaborator and path comes from the builder; nothing is validated here.
        super(builder.getJob(), builder.getLogger());
        this.config = builder.getConfig();
        this.logger = builder.getLogger();
        this.beforeUpgPFile = builder.getBeforeUpgPFile();
        this.duringUpgPFile = builder.getDuringUpgPFile();
        this.afterUpgPFile = builder.getAfterUpgPFile();
        this.tempDir = builder.getTempDir();
        this.logsBase = builder.getLogsBase();
        this.steadyData = builder.getSteadyData();
        this.failedChecksLogName = builder.getFailedChecksLogName();
        this.dbiUtils = builder.getDbiUtils();
    }

    /**
     * Fixup stages borrow the name of their matching check stage, so, for example, PREFIXUPS
     * yields the name of PRECHECKS and POSTFIXUPS yields the name of POSTCHECKS; any other stage
     * returns its own name.
     */
    public String logPrefix(STAGE stage) {
        if (stage == StageMapper.getCommonStage(StageMapper.CommonStage.PREFIXUPS)) {
            return StageMapper.getCommonStage(StageMapper.CommonStage.PRECHECKS).name();
        } else if (stage == StageMapper.getCommonStage(StageMapper.CommonStage.POSTFIXUPS)) {
            return StageMapper.getCommonStage(StageMapper.CommonStage.POSTCHECKS).name();
        }
        return stage.name();
    }

    /**
     * Execute checks in all the containers
     *
     * @param stage stage for the action
     * @return a map of container names to the set of corresponding {@link CheckResult}s
     * @throws InterruptedException when the operation has been interrupted
     * @throws COM110               when an issue occurs
     */
    public final Map<String, List<CheckResult<STAGE>>> executeChecksInAllContainers(STAGE stage) throws InterruptedException, COM110 {
        logger.info(lang.entxt("START"));

        // In both check methods, leftover loggers are cleared before the stop test, so a stopped
        // call still leaves the map empty.
        Utilities.cleanUpTempLoggers(tmpLogs);

        // A stopped inspector returns an empty map instead of results.
        if (stopNow) {
            return Collections.emptyMap();
        }

        // fixup stages share the log name prefix of their checks stage
        String logPrefix = logPrefix(stage);

        try {
            // Loggers are created for every container the config covers, named with the
            // check-stage prefix computed above.
            tmpLogs.putAll(Utilities.createTmpLoggers(logPrefix, config, stage, dbiUtils, logsBase, logger));

            checksRunnerFactory = new ChecksRunnerFactory<>(
                    getJob(),
                    config,
                    stage,
                    steadyData,
                    dbiUtils,
                    tmpLogs,
                    beforeUpgPFile,
                    duringUpgPFile,
                    afterUpgPFile,
                    tempDir,
                    latch,
                    checksQueue,
                    logger

            );

            final List<CheckTrigger<CONFIG, STAGE, CONTEXT, JOB>> listOfChecks;
            // CDB and non-CDB databases draw their check lists from different factory methods.
            if (config.isCdb()) {
                listOfChecks = checksRunnerFactory.getCDBChecks();
            } else {
                listOfChecks = checksRunnerFactory.getNonCDBChecks();
            }

            // reset latch and totalJobs to the right sizes
            latch.reset(listOfChecks.size());
            // Reading the count back from the latch keeps totalJobs equal to the number of checks
            // selected, e.g. 40 checks gives 40 for both.
            totalJobs.set(latch.getCount());

            // END is logged once setup is done, before the checks actually execute.
            logger.info(lang.entxt("END"));

            // The thread count is derived from the number of checks, the config and the stage,
            // then passed to the executor.
            checksRunnerFactory.setThreadCalculator(new ChecksCalculator<>(listOfChecks.size(), config, logger, stage));
            int magicNumber = checksRunnerFactory.calculateThreadCount();

            checksRunnerFactory.setExecutorFlow(
                    new ChecksExecutor<>(
                            getJob(),
                            config,
                            stage,
                            magicNumber,
                            listOfChecks,
                            totalJobs,
                            latch,
                            checksWithRuntimeErrors,
                            logsBase,
                            failedChecksLogName,
                            logger
                    )
            );

            // The executor's map of container name to check results is the return value; the
            // finally block still clears the loggers if it throws.
            return checksRunnerFactory.executorFlow();

        } finally {
            Utilities.cleanUpTempLoggers(tmpLogs);
        }
    }

    /**
     * Execute fixups in all the containers
     *
     * @param stage stage for the action
     * @throws InterruptedException when the operation has been interrupted
     */
    public void executeFixUpsInAllContainers(STAGE stage) throws CommonException, InterruptedException {
        logger.info(lang.entxt("START"));

        // Unlike the check methods, fixup methods test the stop flag before clearing the loggers.
        if (stopNow) {
            return;
        }

        Utilities.cleanUpTempLoggers(tmpLogs);

        try {

            // Fixup loggers use the stage's own name, not the check-stage prefix that logPrefix
            // would give.
            tmpLogs.putAll(Utilities.createTmpLoggers(stage.name(), config, stage, dbiUtils, logsBase, logger));

            // CompleteMutex is used for the all-container run, where the single-container run uses
            // a ContainerMutex for the named container.
            fixUpsRunnerFactory = new FixUpsRunnerFactory<>(
                    getJob(),
                    config,
                    stage,
                    steadyData,
                    dbiUtils,
                    tmpLogs,
                    beforeUpgPFile,
                    duringUpgPFile,
                    afterUpgPFile,
                    tempDir,
                    logsBase,
                    fixupsQueue,
                    latch,
                    new CompleteMutex(),
                    logger
            );

            // The runner shares the latch and totalJobs with check runs; this method does not
            // reset either before fixups start.
            fixUpsRunnerFactory.setFixUpsRunner(
                    new FixUpsRunner<>(
                            config,
                            getJob(),
                            stage,
                            dbiUtils,
                            latch,
                            totalJobs,
                            logger
                    )
            );

            final List<FixUpTrigger<STAGE, CONTEXT, JOB>> allFixUps = fixUpsRunnerFactory.getAllTheFixUpsThatWillRun();
            fixUpsRunnerFactory.getAllFixupsInReverseOrder(allFixUps);

            // The fixup list is built first because its size drives the thread count and it is the
            // input to setup.
            fixUpsRunnerFactory.calculateThreadsToUse(allFixUps.size());

            fixUpsRunnerFactory.setup(allFixUps);

            // Gossip is allowed only after setup has finished and immediately before fixups begin
            // executing.
            allowGossipToStart();

            fixUpsRunnerFactory.executeFixUps();

        } finally {
            Utilities.cleanUpTempLoggers(tmpLogs);
        }

        // END is logged only on normal completion, since it sits after the finally block.
        logger.info(lang.entxt("END"));
    }

    /**
     * Execute checks in container
     *
     * @param conName container name
     * @param stage   stage for the action
     * @return map of the container, to list of corresponding checks
     * @throws InterruptedException when the operation has been interrupted
     * @throws COM110               when an issue occurs
     */
    public final Map<String, List<CheckResult<STAGE>>> executeChecks(String conName, STAGE stage) throws InterruptedException, COM110 {
        logger.info(lang.entxt("START"));

        Utilities.cleanUpTempLoggers(tmpLogs);

        if (stopNow) {
            return Collections.emptyMap();
        }

        try {
            // Only one temporary logger is created, for the named container.
            tmpLogs.putAll(Utilities.createTmpLogger(stage.name(), conName, logsBase, logger));

            checksRunnerFactory = new ChecksRunnerFactory<>(
                    getJob(),
                    config,
                    stage,
                    steadyData,
                    dbiUtils,
                    tmpLogs,
                    beforeUpgPFile,
                    duringUpgPFile,
                    afterUpgPFile,
                    tempDir,
                    latch,
                    checksQueue,
                    logger

            );

            // Only the checks for the named container are selected, so the latch and thread count
            // are sized for that container alone.
            final List<CheckTrigger<CONFIG, STAGE, CONTEXT, JOB>> listOfChecks = checksRunnerFactory.getContainerChecks(conName);

            // reset latch and totalJobs to the right initial sizes
            latch.reset(listOfChecks.size());
            totalJobs.set(latch.getCount());
            checksRunnerFactory.setThreadCalculator(new ChecksCalculator<>(listOfChecks.size(), config, logger, stage));
            int magicNumber = checksRunnerFactory.calculateThreadCount();

            checksRunnerFactory.setExecutorFlow(
                    new ChecksExecutor<>(
                            getJob(),
                            config,
                            stage,
                            magicNumber,
                            listOfChecks,
                            totalJobs,
                            latch,
                            checksWithRuntimeErrors,
                            logsBase,
                            failedChecksLogName,
                            logger
                    )
            );

            // Returns the executor's map for this container; loggers are cleared in the finally
            // block either way.
            return checksRunnerFactory.executorFlow();

        } finally {
            Utilities.cleanUpTempLoggers(tmpLogs);
            // Here END is logged inside finally, so it also appears when the run throws.
            logger.info(lang.entxt("END"));
        }
    }

    /**
     * Execute FixUps in a container
     *
     * @param fixUps a map including containers names as keys, and list of {@link FxEntry} objects as each value
     * @param stage  stage for the action
     * @throws InterruptedException when the operation has been interrupted
     */
    public void executeFixupsInContainer(Map<String, List<FxEntry<STAGE>>> fixUps, STAGE stage) throws CommonException, InterruptedException {

        // This method logs no START or END and returns silently when stopped.
        if (stopNow) {
            return;
        }

        Utilities.cleanUpTempLoggers(tmpLogs);

        try {
            // Only the first key of the map names the container; an empty map makes
            // iterator().next() throw NoSuchElementException. The lists in the map are not read
            // here: the factory picks the fixups for that container itself.
            String conName = fixUps.keySet().iterator().next();

            tmpLogs.putAll(Utilities.createTmpLogger(stage.name(), conName, logsBase, logger));

            fixUpsRunnerFactory = new FixUpsRunnerFactory<>(
                    getJob(),
                    config,
                    stage,
                    steadyData,
                    dbiUtils,
                    tmpLogs,
                    beforeUpgPFile,
                    duringUpgPFile,
                    afterUpgPFile,
                    tempDir,
                    logsBase,
                    fixupsQueue,
                    latch,
                    new ContainerMutex(conName),
                    logger
            );

            fixUpsRunnerFactory.setFixUpsRunner(
                    new FixUpsRunner<>(
                            config,
                            getJob(),
                            stage,
                            dbiUtils,
                            latch,
                            totalJobs,
                            logger
                    )
            );

            // Fixups are chosen per container here, rather than across all containers as in
            // executeFixUpsInAllContainers.
            final List<FixUpTrigger<STAGE, CONTEXT, JOB>> allFixUps = fixUpsRunnerFactory.getFixUpsThatWillRun(conName);
            fixUpsRunnerFactory.getAllFixupsInReverseOrder(allFixUps);

            fixUpsRunnerFactory.calculateThreadsToUse(allFixUps.size());

            fixUpsRunnerFactory.setup(allFixUps);

            allowGossipToStart();

            fixUpsRunnerFactory.executeFixUps();

        } finally {
            Utilities.cleanUpTempLoggers(tmpLogs);
        }
    }

    /**
     * The flag is set first so any execute call entered after this point returns at once, then the
     * stop is passed on to whatever factories exist.
     */
    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));

        stopNow = true;

        // report the remaining checks to be executed
        logger.info(lang.entxt("DBUI_STOP", config.getSid(), getLatch().getCount()));

        // Factories are null until their first run, so a stop before any run only sets the flag
        // and logs.
        if (checksRunnerFactory != null) {
            checksRunnerFactory.stopNow();
        }

        if (fixUpsRunnerFactory != null) {
            fixUpsRunnerFactory.stopNow();
        }

        logger.info(lang.entxt("END"));
    }

    public SteadyData<CONFIG, STAGE> getSteadyData() {
        return steadyData;
    }

    public WLatch getLatch() {
        return latch;
    }

    public Path getLogsBase() {
        return logsBase;
    }

    public List<ResultGear<STAGE>> getChecksWithRuntimeErrors() {
        return checksWithRuntimeErrors;
    }

    /**
     * Requires a prior fixup run; with no fixup factory yet created, this dereferences null and
     * throws NullPointerException.
     */
    public Map<String, List<String>> getFixupsWithRuntimeErrors() {
        return fixUpsRunnerFactory.getFixUpsWithRuntimeErrors();
    }

    private void allowGossipToStart() {
        // Counting down releases anything waiting on gossipLatch.
        gossipLatch.countDown();
    }

    public Multimap<String, FixupResult> getFixUpsQueue() {
        return fixupsQueue;
    }

    /**
     * The file name comes from the lowercased stage name, e.g. a stage named PRECHECKS gives
     * failed_prechecks.log under logsBase.
     */
    public String getExecErrorsFile(STAGE stage) {
        String fileName = "failed_" + stage.name().toLowerCase() + ".log";
        return getLogsBase().resolve(fileName).toString();
    }
}
