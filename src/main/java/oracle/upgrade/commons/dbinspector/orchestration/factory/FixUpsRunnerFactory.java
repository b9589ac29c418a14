/*
 * Selects, builds and runs the fixups for one pre- or post-fixups stage, container by container.
 * For each container it reads the cached fixup entries, keeps the ones for the matching checks
 * stage that are available and marked to run, and turns each into a FixUpTrigger. Every trigger
 * shares this object's latches, mutexes and result queue. In a CDB, root-last checks are not
 * triggered on the first pass; their containers are recorded with an order value and picked up
 * later by getAllFixupsInReverseOrder. A runner must be set through setFixUpsRunner before setup
 * and executeFixUps are called, and calculateThreadsToUse can raise the thread count from 1. After
 * execution, fixups with runtime errors are appended to a per-stage failed-fixups log.
 */
package oracle.upgrade.commons.dbinspector.orchestration.factory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import oracle.commons.boot.ContextMapper;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.ICheckList;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.COM103;
import oracle.commons.utils.errors.COM110;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.ComposedState;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.FxRun;
import oracle.upgrade.commons.dbinspector.orchestration.exec.fixups.FixUpsRunner;
import oracle.upgrade.commons.dbinspector.orchestration.threads.FixUpsCalculator;
import oracle.upgrade.commons.dbinspector.orchestration.threads.sync.IMutexMaker;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.FixUpTrigger;
import oracle.upgrade.commons.dbinspector.tools.RootLastOrder;
import oracle.upgrade.commons.dbinspector.tools.RootOrder;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.WLatch;

/**
 * Gets getFromConName, getFromCache, saveToCache and getJob from CommonBackBone, and forwards
 * Stoppable calls to the current runner.
 */
public class FixUpsRunnerFactory<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonBackBone<STAGE, CONTEXT, JOB> implements Stoppable {
    private final CONFIG config;
    private final STAGE stage;
    private final SteadyData<CONFIG, STAGE> steadyData;
    private final IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils;
    private final Map<String, UpgLogger> tmpLogs;
    /**
     * Keys are compared without case, so a lookup finds a mutex whatever the case of the name; the
     * constructor fills the map and every trigger gets the same map.
     */
    private final Map<String, Semaphore> mutexes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Path beforeUpgPFile;
    private final Path duringUpgPFile;
    private final Path afterUpgPFile;
    private final Path tempDir;
    private final Path fixupLogPath;
    /**
     * Both latches are created once per factory and handed to every trigger it builds, so all
     * triggers of this stage share them.
     */
    private final WLatch pFxLatch = WLatch.newInstance();
    private final WLatch sFxLatch = WLatch.newInstance();
    /**
     * Comes from the caller and is passed unchanged to every trigger.
     */
    private final WLatch latch;
    private final Multimap<String, FixupResult> fixupsQueue;
    /**
     * Container name to order value from getConNameOrder, written only when a root-last check is
     * deferred in a CDB and read by getAllFixupsInReverseOrder.
     */
    private final TreeMap<String, Integer> rootLastOrder = new TreeMap<>();
    private final FixUpsCalculator<?> calculator;
    private final String fixupLogPathLogPointer;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();
    /**
     * Thread count handed to the runner's execute; it stays 1 unless calculateThreadsToUse runs
     * first.
     */
    private int magicNumber = 1;
    /**
     * Null until setFixUpsRunner; setup and executeFixUps use it without a null check, while
     * stopNow and getFixUpsWithRuntimeErrors allow null.
     */
    private FixUpsRunner<CONFIG, STAGE, CONTEXT, JOB> fixUpsRunner = null;

    /**
     * Null-checks most arguments but not stage, dbiUtils, logsBase or mutexMaker. The stage must
     * be the common PREFIXUPS or POSTFIXUPS stage, or construction fails.
     */
    public FixUpsRunnerFactory(final JOB job, final CONFIG config, final STAGE stage,
                               final SteadyData<CONFIG, STAGE> steadyData,
                               final IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils,
                               final Map<String, UpgLogger> tmpLogs, final Path beforeUpgPFile,
                               final Path duringUpgPFile, final Path afterUpgPFile, final Path tempDir,
                               final Path logsBase, final Multimap<String, FixupResult> fixupsQueue,
                               final WLatch latch, final IMutexMaker mutexMaker, final UpgLogger logger) {
        super(job, logger);
        this.tmpLogs = Objects.requireNonNull(tmpLogs);
        this.config = Objects.requireNonNull(config);
        this.beforeUpgPFile = Objects.requireNonNull(beforeUpgPFile);
        this.duringUpgPFile = Objects.requireNonNull(duringUpgPFile);
        this.afterUpgPFile = Objects.requireNonNull(afterUpgPFile);
        this.steadyData = Objects.requireNonNull(steadyData);
        this.logger = Objects.requireNonNull(logger);
        this.fixupsQueue = Objects.requireNonNull(fixupsQueue);
        this.tempDir = Objects.requireNonNull(tempDir);
        this.latch = Objects.requireNonNull(latch);
        this.calculator = new FixUpsCalculator<>(config, logger, stage);
        this.stage = stage;
        this.dbiUtils = dbiUtils;
        // The mutexes are prepared here, before any trigger can be built that receives the map.
        mutexMaker.prepareMutexes(this.mutexes, this.config);
        // The stage picks both the failed-fixups file under logsBase and the pointer text written
        // at the end of that file, for example "[<logsBase>/prefixups_***.log]" for pre-fixups.
        if (this.stage == StageMapper.getCommonStage(StageMapper.CommonStage
                .PREFIXUPS)) {
            this.fixupLogPath = logsBase.resolve("failed_prefixups.log");
            this.fixupLogPathLogPointer = "[" + logsBase + File.separator + "prefixups_***.log]";
        } else if (this.stage == StageMapper.getCommonStage(StageMapper.CommonStage
                .POSTFIXUPS)) {
            this.fixupLogPath = logsBase.resolve("failed_postfixups.log");
            this.fixupLogPathLogPointer = "[" + logsBase + File.separator + "postfixups_***.log]";
        } else {
            // Any other stage is rejected with its name as the message, so both final log fields
            // are always set when construction succeeds.
            throw new IllegalArgumentException(this.stage.name());
        }
    }

    public void setup(final List<FixUpTrigger<STAGE, CONTEXT, JOB>> allFixUps) throws CommonException {
        this.fixUpsRunner.setup(allFixUps);
    }

    /**
     * Runs the fixups with the chosen thread count, then writes the runner's runtime-error map to
     * the stage's failed log.
     */
    public void executeFixUps() throws InterruptedException, COM103 {
        this.fixUpsRunner.execute(this.magicNumber);
        reportFixUpsWithRuntimeErrors(this.fixUpsRunner.getFixupsWithRuntimeErrors(),
                this.fixupLogPath);
    }

    @Override
    public void stopNow() {
        if (this.fixUpsRunner != null) {
            this.fixUpsRunner.stopNow();
        }
    }

    /**
     * The calculator is given the total fixup count and its thread count replaces the default of 1
     * used by executeFixUps.
     */
    public void calculateThreadsToUse(final int totalFixUps) throws COM110 {
        this.calculator.setAllFixUps(totalFixUps);
        this.magicNumber = this.calculator.getThreadCount();
    }

    public void setFixUpsRunner(
            final FixUpsRunner<CONFIG, STAGE, CONTEXT, JOB> fixUpsRunner) {
        this.fixUpsRunner = fixUpsRunner;
    }

    // This function returns an empty map if the runner is null.
    public Map<String, List<String>> getFixUpsWithRuntimeErrors() {
        if (this.fixUpsRunner == null) {
            return new HashMap<>();
        }

        return this.fixUpsRunner.getFixupsWithRuntimeErrors();
    }

    /**
     * Adds the root-last fixups deferred by earlier passes to the given list, visiting containers
     * in ascending order value. For example, {A=2, B=1} visits B, then A. It does nothing when
     * nothing was deferred.
     */
    public void getAllFixupsInReverseOrder(final List<FixUpTrigger<STAGE,
            CONTEXT, JOB>> fixUpsThatRun) {
        this.logger.info(this.lang.entxt("START"));
        if (this.rootLastOrder.isEmpty()) {
            return;
        }

        // LinkedHashMap keeps the sorted order. The merge function never runs, because the keys
        // come from a map and are unique.
        final Map<String, Integer> rootLastOrderSorted =
                this.rootLastOrder.entrySet()
                        .stream()
                        .sorted(Map.Entry.<String, Integer>comparingByValue())
                        .collect(
                                Collectors.toMap(
                                        Map.Entry::getKey,
                                        Map.Entry::getValue,
                                        (e1, e2) -> e1, LinkedHashMap::new));

        this.logger.info(this.lang.entxt("LOG_TWO_VALUES", this.rootLastOrder,
                rootLastOrderSorted));

        for (final String conName : rootLastOrderSorted.keySet()) {
            // In the root-last phase only root containers are kept; otherwise root containers are
            // skipped and the rest are processed.
            if (isRootLastFixups() ?
                    !this.config.isContainerRoot(conName) :
                    this.config.isContainerRoot(conName)) {
                continue;
            }
            final Optional<List<FxEntry<STAGE>>> opcEntry =
                    this.getFromConName(conName,
                            ContextMapper.getCommonContext(ContextMapper.CommonContext.fix_ups_list));
            final List<FxEntry<STAGE>> allFixUpsList = opcEntry.orElse(Collections.emptyList());
            // Passing true makes processFixUpsList keep only ROOTLAST checks when the database is
            // a CDB.
            processFixUpsList(fixUpsThatRun, conName, allFixUpsList, true);
        }
        this.logger.info(this.lang.entxt("STOP"));
    }

    /**
     * Builds triggers for every container named by dbiUtils. Containers with no cached entries are
     * logged and skipped. As a side effect, the deferred root-last containers are recorded in
     * rootLastOrder.
     */
    public List<FixUpTrigger<STAGE, CONTEXT, JOB>> getAllTheFixUpsThatWillRun() {
        this.logger.info(this.lang.entxt("START"));
        final List<FixUpTrigger<STAGE, CONTEXT, JOB>> fixUpsThatWillRun = new ArrayList<>();
        for (final String conName : this.dbiUtils.configToConNames()) {
            // Once the root-last phase flag is set, only CDB$ROOT is considered.
            if (isRootLastFixups() && !conName.equals("CDB$ROOT")) {
                continue;
            }
            final Optional<List<FxEntry<STAGE>>> opcEntry =
                    this.getFromConName(conName,
                            ContextMapper.getCommonContext(ContextMapper.CommonContext.fix_ups_list));
            final List<FxEntry<STAGE>> allFixUpsList = opcEntry.orElse(Collections.emptyList());
            if (allFixUpsList.isEmpty()) {
                this.logger.info(this.lang.entxt("FRF_M1", conName));
                continue;
            }
            processFixUpsList(fixUpsThatWillRun, conName, allFixUpsList, false);
        }
        this.logger.info(this.lang.entxt("END"));
        return fixUpsThatWillRun;
    }

    /**
     * Single-container form. An empty entry list still goes through processFixUpsList, so the
     * container's state must be cached even then.
     */
    public List<FixUpTrigger<STAGE, CONTEXT, JOB>> getFixUpsThatWillRun(
            final String conName) {
        final List<FixUpTrigger<STAGE, CONTEXT, JOB>> filteredChecks = new ArrayList<>();

        if (isRootLastFixups() && !conName.equals("CDB$ROOT")) {
            return filteredChecks;
        }
        final Optional<List<FxEntry<STAGE>>> opcEntry =
                this.getFromConName(conName,
                        ContextMapper.getCommonContext(ContextMapper.CommonContext.fix_ups_list));
        final List<FxEntry<STAGE>> entries = opcEntry.orElse(Collections.emptyList());
        processFixUpsList(filteredChecks, conName, entries, false);
        return filteredChecks;
    }

    /**
     * Turns one container's entries into triggers. It filters the entries, adds the business-rule
     * entries, matches each remaining name to a fixable check, applies the root-last rules, then
     * creates the trigger and queues the check name in the container's state.
     */
    private void processFixUpsList(
            final List<FixUpTrigger<STAGE, CONTEXT, JOB>> fixUpsThatWillRun, final String conName,
            final List<FxEntry<STAGE>> allFixUpsList, final boolean isRootLast) {

        this.logger.info(this.lang.entxt("START"));

        if (isRootLastFixups() && !conName.equals("CDB$ROOT")) {
            return;
        }

        // The context value derived from the container_stage entry is used twice: to look up the
        // ComposedState and as the context given to each trigger.
        final CONTEXT contextValue =
                this.dbiUtils.fxContextValue(() -> getFromConName(conName,
                        ContextMapper.getCommonContext(ContextMapper.CommonContext.container_stage)));
        this.logger.info(this.lang.entxt("FURF_MSG_4", conName,
                contextValue.name()));
        // Pre stages keep entries recorded under PRECHECKS; all other stages keep POSTCHECKS
        // entries.
        final STAGE filterStage =
                this.stage.isPre() ?
                        StageMapper.getCommonStage(StageMapper.CommonStage.PRECHECKS) :
                        StageMapper.getCommonStage(StageMapper.CommonStage.POSTCHECKS);

        final List<FxEntry<STAGE>> stageFixUps = allFixUpsList.stream()
                .filter(fxEntry -> fxEntry.getStage() == filterStage)
                .filter(FxEntry::getFixupAvailable)
                .filter(fxEntry -> fxEntry.getRunFix() == FxRun.YES)
                .collect(Collectors.toList());
        final Optional<ComposedState> opc = getFromConName(conName, contextValue);
        // A missing state throws IllegalStateException, which stops the whole pass for the caller.
        final ComposedState state = opc.orElseThrow(IllegalStateException::new);
        // This runs after the stage filters, so an added entry is not subject to them but still
        // goes through the skip rules and check matching below.
        final List<FxEntry<STAGE>> fxEntries = this.applyBusinessRules(stageFixUps, conName);
        Filters.fixUpsSkipRules(fxEntries, this.logger, this.config);
        String fixUps = fxEntries.stream()
                .map(FxEntry::getCheckName)
                .collect(Collectors.joining(","));
        this.logger.info(this.lang.entxt("FURF_M2", conName, fixUps));

        // A fresh check list is built on every call; its logger is the container's entry in
        // tmpLogs.
        final ICheckList<CONFIG, STAGE, CONTEXT> checkList = this.createFixUpsList(conName);

        // Entry names are matched to check names without case, and the first match wins. Unmatched
        // or non-fixable entries are logged and produce no trigger.
        for (final FxEntry<STAGE> fxEntry : fxEntries) {
            final Optional<Check<CONFIG, STAGE, CONTEXT, ?>> opcCheck =
                    checkList.getChecks()
                            .stream()
                            .filter(check -> check.getCheckName().equalsIgnoreCase(fxEntry.getCheckName()))
                            .findFirst();
            if (!opcCheck.isPresent()) {
                this.logger.info(this.lang.entxt("FURF_M1", fxEntry.getCheckName(),
                        conName));
                continue;
            }
            final Check<CONFIG, STAGE, CONTEXT, ?> check = opcCheck.get();

            if (!check.isFixable()) {
                this.logger.info(this.lang.entxt("DBUI_INVALID_FIXUP_REQUESTED", fxEntry,
                        conName));
                continue;
            }
            // With isRootLast set in a CDB, only ROOTLAST checks pass; in a non-CDB, every check
            // passes.
            if (isRootLast) {
                if ((RootOrder.ROOTLAST != check.getRootOrder()) && this.config.isCdb()) {
                    continue;
                }
            } else {
                // On a normal pass in a CDB, a ROOTLAST check gets no trigger; only its
                // container's order is recorded. Other checks are dropped when the root-last phase
                // flag is already set.
                if ((RootOrder.ROOTLAST == check.getRootOrder()) && this.config.isCdb()) {
                    // rootLastOrder is a plain TreeMap, so writes are serialised on this.
                    // getConNameOrder also locks this, which is allowed because Java monitors are
                    // reentrant. A container with several root-last checks is written once per
                    // check, and the last value stays.
                    synchronized (this) {
                        this.rootLastOrder.put(conName, getConNameOrder(conName, check));
                        continue;
                    }
                } else if (isRootLastFixups()) {
                    continue;
                }
            }

            // Fixups of PRECHECKS checks run from the source home; all others run from the target
            // home.
            final String fixUpOracleHome = (check.getStage() == StageMapper.getCommonStage(StageMapper.CommonStage
                    .PRECHECKS)) ? this.config.getSourceHome() : this.config.getTargetHome();

            final FixUpTrigger<STAGE, CONTEXT, JOB> fixUpTrigger = new FixUpTrigger<>(
                    check, this.getJob(), fixUpOracleHome, conName,
                    this.logger, this.latch, this.sFxLatch, this.pFxLatch, this.mutexes,
                    this.fixupsQueue,
                    contextValue);
            fixUpsThatWillRun.add(fixUpTrigger); // add the trigger
            // The check name is queued in the container's state together with adding the trigger,
            // so both record the same fixups.
            state.queueTask(check.getCheckName());
        }
        fixUps = fxEntries.stream().map(FxEntry::getCheckName).collect(Collectors.joining(","));
        this.logger.info(this.lang.entxt("FURF_M3", conName, fixUps));
        this.logger.info(this.lang.entxt("END"));
    }

    /**
     * CDB$ROOT always gets the ROOT order without a query. For other containers, CDB$ROOT is asked
     * whether the container is an application root: "1" gives APPROOTCLONE and any other result
     * gives PDB.
     */
    private synchronized Integer getConNameOrder(final String conName,
                                                 final Check<CONFIG, STAGE, CONTEXT, ?> check) {
        // Single quotes are doubled so the name stays a literal
        final String query =
                "select count(1) from V$PDBS where APPLICATION_ROOT = 'YES' AND NAME = '"
                        + conName.replace("'", "''") + "';";

        this.logger.info(this.lang.entxt("START"));
        int retValue;
        if (conName.equalsIgnoreCase("CDB$ROOT")) {
            final RootLastOrder order = RootLastOrder.ROOT;
            retValue = order.getValue();
        } else {
            final CommonDatabase<CONFIG> db =
                    CommonDatabase.useSmartDB(this.config, check.getStage(), this.logger);
            final ExecuteSql executeSql = db.getExecuteSql();
            // A null result is handled as a failed query.
            final String results = executeSql.simpleQueryNoError("CDB$ROOT", query);
            if (results != null) {
                RootLastOrder order;
                if (results.equals("1")) {
                    order = RootLastOrder.APPROOTCLONE;
                } else {
                    order = RootLastOrder.PDB;
                }
                retValue = order.getValue();
            } else {
                // Query failed, the container gets the error order
                final RootLastOrder order = RootLastOrder.ERROR;
                retValue = order.getValue();
                this.logger.errorBoth("INVALID_VALUE", conName, query);
            }
        }

        this.logger.info(this.lang.entxt("LOG_TWO_VALUES", conName, retValue));
        this.logger.info(this.lang.entxt("STOP"));
        return retValue;
    }

    /**
     * True only when the cached flag is exactly "YES"; an absent or other value means false.
     * reportFixUpsWithRuntimeErrors sets it to "NO" in a CDB.
     */
    private boolean isRootLastFixups() {
        final Optional<String> value = this.getFromCache(
                ContextMapper.getCommonContext(ContextMapper.CommonContext.dupg_pdbs_succeeded));
        return value.isPresent() && value.get().equals("YES");
    }

    private ICheckList<CONFIG, STAGE, CONTEXT> createFixUpsList(
            final String conName) {
        return this.dbiUtils.getCheckList(this.steadyData,
                this.beforeUpgPFile, this.duringUpgPFile, this.afterUpgPFile,
                this.tempDir, this.tmpLogs.get(conName));
    }

    /**
     * Post stages return the list unchanged. For pre stages, a PURGE_RECYCLEBIN entry (PRECHECKS,
     * available, run YES, severity ERROR) is added unless a case-sensitive name match already
     * exists. For example, [A, B] becomes [A, B, PURGE_RECYCLEBIN].
     */
    private List<FxEntry<STAGE>> applyBusinessRules(
            final List<FxEntry<STAGE>> fxEntries, final String conName) {
        this.logger.info(this.lang.entxt("START"));
        this.logger.infoBoth("FURF_MSG_7", fxEntries.size(), conName);
        if (this.stage.isPost()) {
            this.logger.infoBoth("FURF_MSG_8", fxEntries.size(), conName);
            return fxEntries;
        }
        this.logger.info(this.lang.entxt("FURF_MSG_1", conName));
        final STAGE stage = StageMapper.getCommonStage(StageMapper.CommonStage.PRECHECKS);
        final List<FxEntry<STAGE>> list = Collections.singletonList(
                FxEntry.newInstance("PURGE_RECYCLEBIN", stage, true,
                        FxRun.YES, Severity.ERROR.name()));

        for (final FxEntry<STAGE> entry : list) {
            final boolean checkPresent = fxEntries.stream()
                    .anyMatch(fx -> fx.getCheckName().equals(entry.getCheckName()));

            if (checkPresent) {
                this.logger.infoBoth("FURF_MSG_6", entry.getCheckName(), conName);
                continue;
            }

            this.logger.infoBoth("FURF_MSG_2", entry.getCheckName(), conName);
            // The entry is added to the caller's list in place, and that same list is returned.
            fxEntries.add(entry);
        }
        this.logger.infoBoth("FURF_MSG_8", fxEntries.size(), conName);
        this.logger.info(this.lang.entxt("END"));
        return fxEntries;
    }

    /**
     * An empty map writes nothing. Otherwise the failure count is the total of all list sizes: for
     * example, {PDB1=[A, B], CDB$ROOT=[C]} gives 3.
     */
    private void reportFixUpsWithRuntimeErrors(
            final Map<String, List<String>> xxFixups, final Path fixupLogPath) throws COM103 {
        if (xxFixups.size() == 0) {
            return;
        }
        final long failingFixupCount = xxFixups.values().stream().mapToLong(List::size).sum();

        this.logger.warn(
                this.lang.entxt("DBUI_ERROR_FIX_WARN", failingFixupCount, fixupLogPath),
                this.lang.txt("DBUI_ERROR_FIX_WARN", failingFixupCount, fixupLogPath));
        this.logger.info(this.lang.entxt("DBUI_FIX_SUMMARY", fixupLogPath),
                this.lang.txt("DBUI_FIX_SUMMARY", fixupLogPath));

        final List<String> fileList;
        // An existing failed log, in a CDB, clears the root-last phase flag. Its current lines are
        // read so that entries already present are not written again; a read failure is logged and
        // rethrown.
        if (Files.exists(fixupLogPath)) {
            if (this.config.isCdb()) {
                saveToCache(ContextMapper.getCommonContext(ContextMapper.CommonContext.dupg_pdbs_succeeded),
                        "NO");
            }
            try {
                fileList = Utilities.readFileToAry(fixupLogPath);
            } catch (COM103 e) {
                this.logger.info(this.lang.entxt("UNEXPECTED_ERR"), e);
                throw e;
            }
        } else {
            fileList = new ArrayList<>();
        }
        String container;
        // The file is opened for appending and each "container,check" line is written once, for
        // example "PDB1,A". The pointer line is added on every call without that check. A write
        // error only logs a warning and is not thrown.
        try (final FileWriter fw = new FileWriter(fixupLogPath.toFile(), true)) {
            for (final String s : xxFixups.keySet()) {
                container = s;
                for (final String checkName : xxFixups.get(s)) {
                    final String lineToWrite = container + "," + checkName;
                    if (!fileList.contains(lineToWrite.trim())) {
                        fw.write(lineToWrite + Constants.NEW_LINE);
                    }
                }
            }
            fw.write(this.lang.entxt("DBUI_LOG_POINTER",
                    this.fixupLogPathLogPointer) + Constants.NEW_LINE);

        } catch (IOException e) {
            this.logger.warn(this.lang.entxt("DBUI_ERR_CREATING_SUMMARY"));
        }
    }

}
