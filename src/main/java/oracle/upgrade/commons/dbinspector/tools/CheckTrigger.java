/*
 * Runs one check against one container as a Callable and reports its progress. call() records a
 * STARTED gear in the shared checks queue under the container name, runs Check.presentInDb, and
 * counts the latch down in a finally block, so a waiter is released whether or not the check
 * threw. It then logs the outcome, sends progress events, marks the result FINISHED and replaces
 * the placeholder in the queue with the final gear. When registerCheck is set, the container's
 * ComposedState records the start, end or error of the task.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.util.Optional;
import java.util.concurrent.Callable;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.progress.pojos.CommonProgressEventType;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.ComposedState;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.WLatch;

public class CheckTrigger<
        CONFIG extends CommonConfig,
        STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>,
        JOB extends CommonJob<STAGE, CONTEXT, JOB>>
        extends CommonBackBone<STAGE, CONTEXT, JOB>
        implements Callable<ResultGear<STAGE>> {
    private final Check<?, STAGE, ?, ?> check;

    private final String oh;

    private final String conName;

    private final UpgLogger localLogger;

    private final WLatch latch;

    private final Multimap<String, ResultGear<STAGE>> checksQueue;

    private final ComposedState state;

    private final boolean registerCheck;

    private final Language lang = Language.getInstance();

    public CheckTrigger(Check<CONFIG, STAGE, CONTEXT, ?> check, 
                        JOB job,
                        String oh,
                        String conName,
                        UpgLogger logger,
                        WLatch latch,
                        Multimap<String, ResultGear<STAGE>> checksQueue,
                        CONTEXT contextValue,
                        boolean registerCheck) {
        super(job, logger);
        this.check = check;
        this.oh = oh;
        this.conName = conName;
        this.registerCheck = registerCheck;
        this.localLogger = check.getLogger();
        this.latch = latch;
        this.checksQueue = checksQueue;
        // A state must exist for this container and context; if none is found, construction fails
        // with IllegalStateException.
        Optional<ComposedState> opc = getFromConName(conName, contextValue);
        this.state = opc.orElseThrow(IllegalStateException::new);
    }

    @Override
    public ResultGear<STAGE> call() {

        progress.updateCheckFixupProgress(CommonProgressEventType.CHECKSTART, conName, this.check.getCheckName());

        if (this.registerCheck) {
            this.state.startTask(check.getCheckName());
        }

        // Placeholder put into the queue before the check runs, so readers of the queue can see
        // the check as in progress.
        ResultGear<STAGE> pendingGear = new ResultGear<>(conName, check.getCheckName(), "STARTED");

        /**
         * Indicate this check is running.
         */
        checksQueue.put(conName, pendingGear);

        long checkExecutionStart = System.currentTimeMillis();
        ResultGear<STAGE> statusGear;
        try {
            localLogger.info(lang.entxt("DBUI_CHECK_RUN_START", check.getCheckName(), conName));
            // presentInDb reports its own failures in the returned gear, so the catch below
            // handles only exceptions that escape it.
            statusGear = check.presentInDb(oh, conName);

            if (this.registerCheck) {
                this.state.endTask(check.getCheckName());
            }

        } catch (Exception e) {
            localLogger.error(lang.entxt("DBUI_CHECK_ERROR", check.getCheckName(), conName), e);
            // Reusing the placeholder means the queue entry is updated in place and the swap at
            // the end is skipped.
            statusGear = pendingGear;
            statusGear.setExecutionError(e, checkExecutionStart);

            if (this.registerCheck) {
                this.state.errorTask(check.getCheckName());
            }

        } finally {
            // finish this job.
            latch.countDown();
        }

        String checkResultMsg;
        // Runtime errors are logged with severity and message and reported as a separate progress
        // event; a plain failed check sends CHECKFAILED instead.
        if (statusGear.isExecutionError()) {
            checkResultMsg = lang.entxt("DBUI_RUNTIME_ERR");
            localLogger.error(lang.entxt("DBUI_XXCHECK", conName, check.getCheckName(), check.getSeverity(), statusGear.getErrorMessage()));
            progress.updateCheckFixupProgress(CommonProgressEventType.CHECKEXECUTIONERROR, conName, this.check.getCheckName());
        } else {
            checkResultMsg = statusGear.isSuccessful() ? lang.entxt("DBUI_CHECK_PASSED") : lang.entxt("DBUI_CHECK_NOT_PASSED");
            if (!statusGear.isSuccessful()) {
                progress.updateCheckFixupProgress(CommonProgressEventType.CHECKFAILED, conName, this.check.getCheckName());
            }
        }

        localLogger.info(lang.entxt("DBUI_CHECK_RUN_FINISH", check.getCheckName(), conName, checkResultMsg));

        statusGear.setStatus("FINISHED");

        progress.updateCheckFixupProgress(CommonProgressEventType.CHECKFINSH, conName, this.check.getCheckName());

        /**
         * Indicate this check is finished.
         */
        if (pendingGear != statusGear) {
            // The identity test is true only when presentInDb returned its own gear; the
            // placeholder is removed first so the container keeps one entry for this check.
            checksQueue.remove(conName, pendingGear);
            checksQueue.put(conName, statusGear);
        }



        return statusGear;
    }

    @Override
    public String toString() {
        // Produces "container|check", for example "PDB1|SOME_CHECK".
        return conName + "|" + check.getCheckName();
    }

    public String getConName() {
        return conName;
    }

    public Check<?, STAGE, ?, ?> getCheck() {
        return this.check;
    }

}
