/*
 * Binds the generic backbone to the patch stage, context and job types, and lets a backbone be
 * built from a job id by looking the job up in the global jobs table.
 */
package oracle.patch.dispatcher;

import java.util.Objects;

import oracle.commonx.logger.UpgLogger;
import oracle.patch.boot.AutoPatchMain;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.patch.reporting.ReportingManager;
import oracle.patch.reporting.progress.ProgressManager;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;

public class PatchBackBone extends CommonBackBone<PatchStage, PatchContext, PatchJob> {

	protected PatchBackBone(PatchJob job, UpgLogger logger) {
		// A null job, passed directly or returned by the id lookup, fails here with
		// NullPointerException.
		super(Objects.requireNonNull(job), logger);
	}

	protected PatchBackBone(int jobid, UpgLogger logger) {
		this(getJob(jobid), logger);
	}

	private static PatchJob getJob(int jobid) {
		return ((AutoPatchMain)AutoPatchMain.getInstance()).jobsTable.get(jobid);
	}
	
	/**
	 * The manager comes from the static ReportingManager, not from this job's state.
	 */
	public ProgressManager getProgressmanger() {
		return ReportingManager.getProgressManager();
	}
	
}
