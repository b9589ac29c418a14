/*
 * First restore step: marks the job PREPARING in the shared restore queue, moves the job's stage,
 * operation, status, message and details to restore values, then marks the queue entry
 * IN_PROGRESS.
 */
package oracle.patch.restore;

import java.util.Map;

import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;

class RestoreInit extends RestoreTask {
    private final Map<Integer, TaskState> restoreQueue;
    private final int          jobid;

    public RestoreInit(PatchJob job, Map<Integer,TaskState> restoreQueue, UpgLogger logger) {
        super(job, logger);
        this.restoreQueue = restoreQueue;
        this.jobid        = job.getJobId();
    }

    @Override
    public void executeRestoreTask() {
        // The queue map is the one the orchestrator took from AutoPatchMain, so the state written
        // here is visible outside this task.
        PatchRestoreOrchestrator.updateRestoreQ(TaskState.PREPARING, restoreQueue, jobid, logger);
        updateStage(PatchStage.RESTORE);
        updateOperationAndStatusAndMessage(Operation.EXECUTING, Status.RUNNING, lang.txt("REST_PREPARING_MSG", jobid));
        updateDetails(lang.txt("REST_PREPARING", jobid));
        // IN_PROGRESS is set only after every tracking update above succeeds; an exception before
        // it leaves the entry at PREPARING until the orchestrator's catch block marks it FAILED.
        PatchRestoreOrchestrator.updateRestoreQ(TaskState.IN_PROGRESS, restoreQueue, jobid, logger);
    }

    @Override
    public String getMessage() {
        return lang.txt("RESTORE_INIT_MSG");
    }

}
