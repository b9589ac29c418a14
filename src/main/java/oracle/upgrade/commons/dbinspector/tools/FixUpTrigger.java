/*
 * Callable that runs one check's fixup in one container and reports its outcome through shared
 * structures. The constructor resolves the container's ComposedState and throws
 * IllegalStateException when there is none. call() marks the task started, optionally serializes
 * on a per-container Semaphore, and runs the fix. It then puts the timed result into the fixups
 * queue keyed by container, marks the task ended or errored and sends progress events. Every
 * normal or interrupted exit counts down the overall latch and either the serial or the parallel
 * latch, so whoever waits on them learns this fixup is done.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.function.Function;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.progress.pojos.CommonProgressEventType;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.ComposedState;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.WLatch;

/**
 * Runs the fixup of one check in one container. A check that runs in {@link ExecutionMode#EXCLUSIVE}
 * mode holds the mutex of its container while its fixup runs. The result goes to the fixups queue
 * and the task state of the container follows the fixup.
 */
public class FixUpTrigger<
        STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>,
        JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonBackBone<STAGE, CONTEXT, JOB>
        implements Callable<FixupResult> {

    /**
     * Typed on STAGE only, so triggers for checks with different config, context and job types
     * share one queue and comparator.
     */
    private final Check<?, STAGE, ?, ?> check;

    private final String oh;

    private final String conName;

    /**
     * Taken from the check, so fixup messages land in the check's own log rather than the job
     * logger passed to super.
     */
    private final UpgLogger localLogger;

    /**
     * Counted down once for every finished or interrupted trigger, whether serial or parallel.
     */
    private final WLatch latch;

    private final WLatch serialLatch;

    private final WLatch parallelLatch;

    /**
     * One Semaphore per container name, shared by all triggers; only EXCLUSIVE checks take it.
     */
    private final Map<String, Semaphore> mutexes;

    /**
     * Results are collected per container name; several fixups of one container add several
     * entries.
     */
    private final Multimap<String, FixupResult> fixupsQueue;

    private final ComposedState state;

    private final Language lang = Language.getInstance();

    public <CONFIG extends CommonConfig> FixUpTrigger(Check<CONFIG, STAGE, CONTEXT, ?> check,
                        JOB job,
                        String oh,
                        String conName,
                        UpgLogger logger,
                        WLatch latch,
                        WLatch serialLatch,
                        WLatch parallelLatch,
                        Map<String, Semaphore> mutexes,
                        Multimap<String, FixupResult> fixupsQueue,
                        CONTEXT contextValue) {
        super(job, logger);
        this.check = check;
        this.oh = oh;
        this.conName = conName;
        this.localLogger = check.getLogger();
        this.latch = latch;
        this.serialLatch = serialLatch;
        this.parallelLatch = parallelLatch;
        this.mutexes = mutexes;
        this.fixupsQueue = fixupsQueue;
        Optional<ComposedState> opc = getFromConName(conName, contextValue);
        this.state = opc.orElseThrow(IllegalStateException::new);
    }

    @Override
    public FixupResult call() throws InterruptedException {
        progress.updateCheckFixupProgress(CommonProgressEventType.FIXUPSTART, conName, check.getCheckName());
        state.startTask(check.getCheckName());

        // A container without an entry in mutexes yields null, and the fixup then runs without
        // locking, as for non-EXCLUSIVE checks.
        final Semaphore mutex = check.getMutexMode() == ExecutionMode.EXCLUSIVE ? mutexes.get(conName) : null;
        FixupResult result;
        // The clock starts before the mutex is acquired, so the recorded duration includes any
        // wait for another fixup in the same container.
        final long start = System.currentTimeMillis();
        try {
            if (mutex != null) {
                // Acquiring happens outside the inner try, so an interrupt while waiting never
                // reaches the release below, which would add a permit not held.
                mutex.acquire();
            }
            try {
                localLogger.info(lang.entxt("DBUI_FIXUP_RUN_START", check.getCheckName(), conName));
                result = check.runFix(oh, conName);
            } finally {
                if (mutex != null) {
                    mutex.release();
                }
            }
        } catch (InterruptedException e) {
            // On interrupt the task is marked errored and the latches are still counted down
            // before rethrowing, so threads waiting on them are not left blocked; no result is
            // queued.
            state.errorTask(check.getCheckName());
            countDown();
            throw e;
        }

        // The result is queued before the task state changes, so a runtime error is recorded in
        // the queue and also marked on the container's task.
        result.setDuration(System.currentTimeMillis() - start);
        fixupsQueue.put(conName, result);
        if (result.isRuntimeError()) {
            state.errorTask(check.getCheckName());
            localLogger.error(lang.entxt("DBUI_FIXUP_ERROR", check.getCheckName(), conName, result.getErrorMessage()));
            progress.updateCheckFixupProgress(CommonProgressEventType.FIXUPEXECUTIONERROR, conName, check.getCheckName());
        } else {
            state.endTask(check.getCheckName());
        }
        localLogger.info(lang.entxt("DBUI_FIXUP_RUN_FINISH", check.getCheckName(), conName));
        progress.updateCheckFixupProgress(CommonProgressEventType.FIXUPFINSH, conName, check.getCheckName());
        // Counted down only after the progress events are sent, so waiters see the final progress
        // state.
        countDown();
        return result;
    }

    /**
     * Exactly one of the serial and parallel latches is decremented, chosen by isSerialFixUp, and
     * the overall latch always is.
     */
    private void countDown() {
        if (isSerialFixUp()) {
            serialLatch.countDown();
        } else {
            parallelLatch.countDown();
        }
        latch.countDown();
    }

    /**
     * @return true if the fixup has to run alone
     */
    public boolean isSerialFixUp() {
        return check.isSerialFixUp();
    }

    /**
     * @return function giving the number of threads for the fixups of this check from the default count
     */
    public Function<Integer, Integer> getParallelFactor() {
        // Given the default thread count, the function returns the thread count to use for this
        // check's fixups.
        return check.parallelFactor;
    }

    public String getConName() {
        return conName;
    }

    public Check<?, STAGE, ?, ?> getCheck() {
        return check;
    }

    @Override
    public String toString() {
        // Gives strings such as "CDB$ROOT|checkname", the container first.
        return conName + "|" + check.getCheckName();
    }
}
