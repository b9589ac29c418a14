package oracle.patch.restore;

import java.util.Map;

import oracle.commons.pojo.tracing.Status;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.TaskState;
import oracle.patch.config.PatchConfig;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;

/**
 * Final Step for Restore: Do the necessary config updates for a successful
 * restore
 *
 */
class RestoreFinishRestore extends RestoreTask {
	private final PatchConfig config;
	private final int jobid;
	private final Map<Integer, TaskState> restoreQueue;

	public RestoreFinishRestore(PatchConfig config, PatchJob job, Map<Integer, TaskState> restoreQueue,
			UpgLogger logger) {
		super(job, logger);
		this.restoreQueue = restoreQueue;
		this.config = config;
		this.jobid = job.getJobId();
	}

	@Override
	public void executeRestoreTask() {
		logger.info(lang.entxt("REST_F_M1", getJob().getJobId()));
		// set that job has been restored
		addJobContext(PatchContext.job_was_restored.name(), "YES");
		// Mark jobid rest to finished state
		PatchRestoreOrchestrator.updateRestoreQ(TaskState.FINISHED, restoreQueue, jobid, logger);
		// Update job status to restore action finished
		logger.info(lang.entxt("REST_FINISHED", getJob().getJobId(), "[" + config.getDbName() + "]"));
		resetJobEndTime();
		updateStage(PatchStage.PENDING);
		updateMessageAndDetails(lang.txt("REST_FINISHED_MSG"), lang.txt("REST_FINISHED", " ", " "));
		updateStatus(Status.FINISHED);
	}

	@Override
	public String getMessage() {

		return lang.txt("RESTORE_FINAL_MSG");
	}

}
