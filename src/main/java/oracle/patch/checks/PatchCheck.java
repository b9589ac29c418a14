/*
 * Base class for patching checks: it ties the generic check to patch config, stage, context and
 * job, and always reports the check as scope-filtered. It also lets checks of one job wait on each
 * other. A check calls markCheckIsCompleted when it is done. Another check of the same job calls
 * waitForCheck and blocks until then, on a shared static latch keyed by job id and check name.
 */
package oracle.patch.checks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import oracle.patch.config.PatchConfig;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.commons.dbinspector.tools.Check;

public abstract class PatchCheck extends Check<PatchConfig, PatchStage, PatchContext, PatchJob> {

    // one latch per job and check, so a check can wait until another check of the same job has completed
    private final static Map<String, CountDownLatch> checkLatches = new ConcurrentHashMap<>();

    public PatchCheck(final PatchChecksEngine engine) {
        super(engine);
    }

    @Override
    public final boolean filterByScope() {
        return true;
    }

    protected void waitForCheck(Class<? extends PatchCheck> checkName) throws InterruptedException {
        // The key is the job id, a dash and the check's simple class name in upper case, so the
        // name given to markCheckIsCompleted must be in that same form.
        String checkWithJob = this.job.getJobId() + "-" + checkName.getSimpleName().toUpperCase();
        // Either side may run first: computeIfAbsent gives both the same one-count latch, so one
        // countDown releases every waiter and later waits return at once.
        CountDownLatch checkLatch = checkLatches.computeIfAbsent(checkWithJob, k -> new CountDownLatch(1));
        checkLatch.await();
    }

    protected void markCheckIsCompleted(String checkName) {
        String checkWithJob = this.job.getJobId() + "-" + checkName;
        CountDownLatch checkLatch = checkLatches.computeIfAbsent(checkWithJob, k -> new CountDownLatch(1));
        checkLatch.countDown();
    }
}
