package oracle.patch.restore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.commons.config.Settings;
import oracle.commons.pojo.tracing.Operation;
import oracle.commons.pojo.tracing.Status;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.TaskState;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.patch.boot.AutoPatchMain;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.PatchBackBone;
import oracle.patch.dispatcher.def.PatchJobStageTask;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;

/**
 * The class <code>PatchRestoreOrchestrator</code> handles the restore action of a job.
 */
public class PatchRestoreOrchestrator extends PatchBackBone implements Runnable {

	/**
	 * A reference for logger is defined in PatchBackBone
	 */
	private final PatchConfig config;
	private final int jobid;
	private final Map<Integer, TaskState> restoreQueue;
	private final CommonDatabase<PatchConfig> dbSource, dbTarget;

	public PatchRestoreOrchestrator(PatchConfig config, PatchJob job, UpgLogger logger) {
		super(job, logger);
		this.config = config;
		this.jobid = job.getJobId();
		this.restoreQueue = ((AutoPatchMain) AutoPatchMain.getInstance()).restoreQueue;
		this.dbSource = CommonDatabase.useSource(config, logger);
		this.dbTarget = CommonDatabase.useTarget(config, logger);
	}

	@Override
	public void run() {
		try {
			boolean dbRequired = Settings.getInstance().getDepMode() != DeployMode.CREATE_HOME;
			restore(dbRequired);
		} catch (Exception e) {
			logger.error(lang.entxt("UNEXPECTED_ERR"), e);
			updateRestoreQ(TaskState.FAILED, restoreQueue, jobid, logger);
			updateStatus(Status.ERROR);
		} finally {
			setEndMark();
			updateOperation(Operation.STOPPED);
			logger.stopStageLogger();
		}
	}

	/**
	 * A restore action is sequence of steps
	 * 
	 * @param dbRequired
	 * @throws CommonException
	 */
	public void restore(boolean dbRequired) throws CommonException {

		List<PatchJobStageTask> restoreTasks = new ArrayList<>();

		// step:0: initial state for restore
		restoreTasks.add(new RestoreInit(job, restoreQueue, logger));

		// step:1: revert steps
		restoreTasks.add(new RestoreRevertActions(config, job, logger, false));

		if (dbRequired) {

			// step:2a: shut down target and source databases
			restoreTasks.add(new RestoreShutdownDB(job, dbTarget, logger));
			restoreTasks.add(new RestoreShutdownDB(job, dbSource, logger));

			// step:2b: mount source database
			restoreTasks.add(new RestoreMountSource(config, job, dbSource, logger));

			// step:3: restore flashbacks
			restoreTasks.add(new RestoreFlashback(config, job, logger));

			// step:4: open database with resetlogs
			restoreTasks.add(new RestoreOpenDatabaseResetLogs(job, dbSource, logger));
		}

		// step:5: post database activities
		// step:5a: revert
		restoreTasks.add(new RestoreRevertActions(config, job, logger, true));
		// step:5b: post_action
		restoreTasks.add(new RestorePostRestore(config, job, logger));

		// step:6: reset opatch context
		restoreTasks.add(new RestoreResetContext(config, job, logger));
		// step:7: patch configuration updates
		restoreTasks.add(new RestoreFinishRestore(config, job, restoreQueue, logger));

		// update stage
		updateStage(PatchStage.GRP);
		// execute steps
		for (PatchJobStageTask task : restoreTasks) {
			updateMessage(task.getMessage());
			task.executeTask();
		}
	}

	/**
	 * A utility function to update restore queue
	 * 
	 * @param taskState
	 * @param restoreQueue
	 * @param jobid
	 * @param logger
	 */
	static void updateRestoreQ(TaskState taskState, Map<Integer, TaskState> restoreQueue, int jobid, UpgLogger logger) {
		Language lang = Language.getInstance();
		if (taskState == TaskState.FAILED) {
			logger.error(lang.entxt("REST_Q_UPDATE", jobid, taskState));
		} else {
			logger.info(lang.entxt("REST_Q_UPDATE", jobid, taskState));
		}

		restoreQueue.put(jobid, taskState);

	}
}
