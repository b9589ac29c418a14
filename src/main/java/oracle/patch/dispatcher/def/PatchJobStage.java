/*
 * Wraps one patch stage and its action and adds per-job reporting around the base stage run. It
 * deletes the stage's status files before the run, records start, success or failure with the
 * examiner, and records the stage end afterwards. init must precede executeStage because it lets
 * the action build its stage logger.
 */
package oracle.patch.dispatcher.def;

import java.util.Collections;
import java.util.List;

import oracle.commons.dispatcher.JobStageWithSkip;
import oracle.commons.examiner.Examiner;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.patch.reporting.ReportingManager;

public class PatchJobStage
		extends JobStageWithSkip<PatchStage, CommonException, PatchJobAction, PatchJobValidation> {

	public PatchJobStage(PatchStage stage, PatchJobAction stageAction, UpgLogger logger, boolean allowSkip) {

		this(stage, stageAction, Collections.emptyList(), logger, allowSkip);

	}

	public PatchJobStage(PatchStage stage, PatchJobAction stageAction, List<PatchJobValidation> validations,
			UpgLogger logger, boolean allowSkip) {
		super(stage, stageAction, validations, logger, allowSkip); 
	}

	@Override
	public void init() throws CommonException {
		getAction().init(this);
	}

	@Override
	public void executeStage() throws CommonException {
		// A stage that is not linked to any job raises IllegalStateException before anything is
		// recorded.
		PatchJob job = (PatchJob) PatchUtilities.getJobFromStage(this).orElseThrow(IllegalStateException::new);
		try {
			Examiner.getExaminer().addStage(job, this);
			ReportingManager.getStatusManager().deleteStageFiles(job,this);
			super.executeStage();
			Examiner.getExaminer().addStageSuccess(job, this);
			ReportingManager.getProgressManager().updateStagePencentage(job, 100);
		} catch (Throwable e) {
			Examiner.getExaminer().addStageFailure(job, this, e);
			job.processFailingStage(e);
			throw e;
		} finally {
			// Runs on success and failure. The end mark is set before getMark reads it for the
			// status update.
			job.setEndMark();
			ReportingManager.getStatusManager().updateStageEnd(job, job.getMark(stage), this);
		}
	}

}
