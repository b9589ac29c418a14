/*
 * Builds, for each database container, the list of CheckTrigger objects that run inspection checks
 * for one stage, and hands execution to a pluggable executor. The check list from dbiUtils is
 * narrowed by scope, by stage, by CDB compatibility, by source and target version ranges, and by
 * the SKIP entries of the container's fix-ups list. Each remaining check becomes a trigger that
 * shares the job's latch and result queue. getCDBChecks, getContainerChecks and getNonCDBChecks
 * choose which containers are processed. Thread count, execution and stopping are delegated to a
 * ChecksCalculator and an IChecksExecFactory, which must be supplied through their setters first.
 */
package oracle.upgrade.commons.dbinspector.orchestration.factory;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.commons.boot.ContextMapper;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.COM110;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.ComposedState;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.orchestration.exec.checks.IChecksExecFactory;
import oracle.upgrade.commons.dbinspector.orchestration.threads.ChecksCalculator;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.CheckTrigger;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.WLatch;

public class ChecksRunnerFactory<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonBackBone<STAGE, CONTEXT, JOB> implements Stoppable {

    private final CONFIG config;
    private final STAGE stage;
    private final SteadyData<CONFIG, STAGE> steadyData;
    private final IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils;
    /**
     * Per-container loggers keyed by container name; getDatabaseChecksByContainer needs an entry
     * for every container it processes and throws NullPointerException otherwise.
     */
    private final Map<String, UpgLogger> tmpLogs;
    private final Path beforeUpgPFile;
    private final Path duringUpgPFile;
    private final Path afterUpgPFile;
    private final Path tempDir;
    private final WLatch latch;
    /**
     * Passed, together with latch, to every CheckTrigger this class creates, so triggers of all
     * containers share them.
     */
    private final Multimap<String, ResultGear<STAGE>> checksQueue;
    /**
     * Home directory handed to each trigger, fixed once in the constructor from the stage.
     */
    private final String checkOracleHome;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    /**
     * Both start null and are supplied later through setThreadCalculator and setExecutorFlow.
     */
    private ChecksCalculator<?> threadCalculator = null;
    private IChecksExecFactory<STAGE> execFactory = null;

    public ChecksRunnerFactory(JOB job, CONFIG config, STAGE stage, SteadyData<CONFIG, STAGE> steadyData,
                               IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils,
                               Map<String, UpgLogger> tmpLogs, Path beforeUpgPFile, Path duringUpgPFile,
                               Path afterUpgPFile, Path tempDir, WLatch latch,
                               Multimap<String, ResultGear<STAGE>> checksQueue, UpgLogger logger) {
        super(job, logger);
        this.config = Objects.requireNonNull(config);
        this.tmpLogs = Objects.requireNonNull(tmpLogs);
        this.afterUpgPFile = Objects.requireNonNull(afterUpgPFile);
        this.beforeUpgPFile = Objects.requireNonNull(beforeUpgPFile);
        this.duringUpgPFile = Objects.requireNonNull(duringUpgPFile);
        this.steadyData = Objects.requireNonNull(steadyData);
        this.tempDir = Objects.requireNonNull(tempDir);
        this.latch = Objects.requireNonNull(latch);
        this.checksQueue = Objects.requireNonNull(checksQueue);
        this.stage = Objects.requireNonNull(stage);
        // Post stages inspect the target home, all other stages the source home.
        this.checkOracleHome = stage.isPost() ? config.getTargetHome() : config.getSourceHome();
        this.logger = logger;
        this.dbiUtils = dbiUtils;
    }

    public void setThreadCalculator(ChecksCalculator<?> checksCalculator ) {
        this.threadCalculator = checksCalculator;
    }

    /**
     * Requires setThreadCalculator to have been called first; while the field is still null this
     * throws NullPointerException.
     */
    public int calculateThreadCount() throws COM110 {
        return this.threadCalculator.getThreadCount();
    }

    public void setExecutorFlow(IChecksExecFactory<STAGE> execFactory) {
        this.execFactory = execFactory;
    }

    /**
     * Runs the checks through the executor given to setExecutorFlow and returns its result map as
     * is; it has the same call-order precondition as calculateThreadCount.
     */
    public Map<String, List<CheckResult<STAGE>>> executorFlow() throws InterruptedException {
        return this.execFactory.execute();
    }

    /**
     * Keeps only checks whose own filterByScope accepts them; the list follows the iteration order
     * of the input set.
     */
    List<Check<CONFIG, STAGE, CONTEXT, ?>> filterChecksByScope(Set<Check<CONFIG, STAGE, CONTEXT, ?>> checks) {
        return checks.stream()
                .filter(Check::filterByScope)
                .collect(Collectors.toList());
    }

    /**
     * Accepts a check only when the configured source version lies in [minIncVersion,
     * maxExcVersion) and the target version lies in [introducedInRelease, removedInRelease). A
     * bound equal to Constants.NONE, compared by identity, counts as open, so a check with all
     * four bounds NONE always passes.
     */
    private boolean isThisCheckWithinRangeForTarget(Check<CONFIG, STAGE, CONTEXT, ?> check) {
        // Check the source version range of this check
        Version minInclusive = check.getMinIncVersion();
        Version maxExclusive = check.getMaxExcVersion();

        String sourceVersion = this.config.getSourceVersion();

        boolean minVersionInclusiveOk;
        if (minInclusive == Constants.NONE) {
            minVersionInclusiveOk = true;
        } else {
            // Each comparison passes the bound's '.' count from Utilities.occurs as the third
            // argument; a lower bound passes on a result of zero or more, an upper bound only on a
            // negative result.
            minVersionInclusiveOk = Utilities.cmpVersions(sourceVersion, minInclusive,
                    Utilities.occurs(minInclusive, '.')) >= 0;
        }

        boolean maxVersionExclusiveOk;
        if (maxExclusive == Constants.NONE) {
            maxVersionExclusiveOk = true;
        } else {
            maxVersionExclusiveOk = Utilities.cmpVersions(sourceVersion, maxExclusive,
                    Utilities.occurs(maxExclusive, '.')) < 0;
        }

        // Check the target version range of this check
        Version targetIntroduced = check.getIntroducedInRelease();
        Version targetRemoved = check.getRemovedInRelease();

        // The target version comes from the steady data constants, not from config, and must be
        // stored as a String or this cast fails.
        String targetVersion =(String) this.steadyData.getConstants().get("C_ORACLE_HIGH_VERSIONFULL");

        boolean target_introduced_ok;
        if (targetIntroduced == Constants.NONE) {
            target_introduced_ok = true;
        } else {
            target_introduced_ok = Utilities.cmpVersions(targetVersion, targetIntroduced,
                    Utilities.occurs(targetIntroduced, '.')) >= 0;
        }
        boolean target_removed_ok;
        if (targetRemoved == Constants.NONE) {
            target_removed_ok = true;
        } else {
            target_removed_ok = Utilities.cmpVersions(targetVersion, targetRemoved,
                    Utilities.occurs(targetRemoved, '.')) < 0;
        }
        return minVersionInclusiveOk && maxVersionExclusiveOk && target_introduced_ok && target_removed_ok;
    }

    /**
     * Builds the triggers for one container in three passes: filter the full check list, drop
     * checks named by SKIP entries of the container's fix-ups list, then wrap each remaining check
     * in a CheckTrigger bound to the container's execution context.
     */
    private List<CheckTrigger<CONFIG, STAGE, CONTEXT, JOB>> getDatabaseChecksByContainer(String conName) {

        // Fails fast with NullPointerException when no temporary logger exists for this container.
        UpgLogger UpgLogger = Objects.requireNonNull(tmpLogs.get(conName));

        var allChecks = this.dbiUtils.getCheckList(steadyData, beforeUpgPFile, duringUpgPFile, afterUpgPFile,
                tempDir, UpgLogger).getChecks();

        var filteredChecks = new ArrayList<Check<CONFIG, STAGE, CONTEXT, ?>>();

        for (var check : filterChecksByScope(allChecks)) {

            // for post-upgrade, only include post-upgrade checks
            if (stage.isPost() && !check.getStage().isPost()) {
                continue;
            }

            // Exclude any non CDB-aware checks from running on a CDB, unless we are checking
            // the CDB root.
            if (config.isCdb() && !check.isPDBCompatible() && !config.isContainerRoot(conName)) {
                continue;
            }

            // Check versioning of the checks
            if (!isThisCheckWithinRangeForTarget(check)) {
                continue;
            }

            filteredChecks.add(check);
        }

        // A container without a fix-ups list yields an empty list, so checkSkipRules returns at
        // once and nothing is skipped.
        Optional<List<FxEntry<STAGE>>> opcList = getFromConName(conName,
                ContextMapper.getCommonContext(ContextMapper.CommonContext.fix_ups_list));
        List<FxEntry<STAGE>> entries = opcList.orElse(Collections.emptyList());
        // Removes entries from filteredChecks in place, which is why it is built as a mutable
        // ArrayList.
        Filters.checkSkipRules(entries, UpgLogger, this.config, filteredChecks);

        List<CheckTrigger<CONFIG, STAGE, CONTEXT, JOB>> checksToExecute = new ArrayList<>();

        // Resolve the execution context of this container
        CONTEXT contextValue = this.dbiUtils.fxContextValue(() -> getFromConName(conName,
                ContextMapper.getCommonContext(ContextMapper.CommonContext.container_stage)));

        UpgLogger.info(lang.entxt("FURF_MSG_3", conName, contextValue.name()));

        Optional<ComposedState> opc = getFromConName(conName, contextValue);
        // The container must already hold a ComposedState for its context; otherwise
        // IllegalStateException ends trigger creation for this container.
        ComposedState state = opc.orElseThrow(IllegalStateException::new);

        // Read once per container; when true, each created trigger is also queued by check name on
        // the container state.
        boolean registerCheck = this.dbiUtils.registerCheck();

        for (var check : filteredChecks) {

            // on a CDB, only the root container may run checks that are not PDB compatible
            boolean nonCdbOrContainerValidCheck =
                    !config.isCdb() || config.isContainerRoot(conName) ||
                            check.isPDBCompatible();
            if (!nonCdbOrContainerValidCheck) {
                continue;
            }

            // Every trigger for this container shares the same logger, context value, latch and
            // queue.
            CheckTrigger<CONFIG, STAGE, CONTEXT, JOB> checkTrigger = new CheckTrigger<>(check, this.job,
                    this.checkOracleHome,
                    conName, UpgLogger,
                    this.latch, this.checksQueue, contextValue, registerCheck);

            checksToExecute.add(checkTrigger);
            if (registerCheck) {
                state.queueTask(check.getCheckName());
            }
        }
        return checksToExecute;
    }

    @Override
    public void stopNow() {
        // Before setExecutorFlow has been called there is no executor to forward to, so the call
        // does nothing.
        if (this.execFactory != null) {
            this.execFactory.stopNow();
        }
    }

    public List<CheckTrigger<CONFIG, STAGE, CONTEXT, JOB>> getContainerChecks(String conName) {
        // Wraps the result in a fresh list the caller may modify.
        return new ArrayList<>(getDatabaseChecksByContainer(conName));
    }

    public List<CheckTrigger<CONFIG, STAGE, CONTEXT, JOB>> getCDBChecks() {

        var checks = new ArrayList<CheckTrigger<CONFIG, STAGE, CONTEXT, JOB>>();

        // The root, when included, is processed first, then each PDB name dbiUtils returns for
        // this stage, so root triggers precede PDB triggers in that order.
        if (this.config.isIncludeCDBRoot()) {
            checks.addAll(getDatabaseChecksByContainer("CDB$ROOT"));
        }

        for (var conName : this.dbiUtils.getPdbNamesList(stage)) {
            checks.addAll(getDatabaseChecksByContainer(conName));
        }
        return checks;
    }

    public List<CheckTrigger<CONFIG, STAGE, CONTEXT, JOB>> getNonCDBChecks() {
        // A non-CDB database uses its SID as the container name, so tmpLogs and the stored context
        // state must be keyed by the SID.
        return getDatabaseChecksByContainer(this.config.getSid());
    }
}
