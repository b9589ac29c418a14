/*
 * Adapts the backbone progress interface to patch reporting by forwarding only selected calls to
 * the ProgressManager and StatusManager held by ReportingManager. Job stage and SID are read
 * through the wrapped backbone on each call. Check and fixup events pass only during the four
 * check and fixup stages, percentages only at job level, and progress events only when FINISHED;
 * the remaining interface methods have empty bodies.
 */
package oracle.patch.dispatcher;

import java.util.Collections;
import java.util.List;
import java.util.Observer;

import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.IBackboneProgress;
import oracle.commons.utils.progress.pojos.CommonProgressEvent;
import oracle.commons.utils.progress.pojos.CommonProgressEventType;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchStage;
import oracle.patch.reporting.ReportingManager;
import oracle.patch.reporting.progress.ProgressManager;
import oracle.patch.reporting.status.StatusManager;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;

/**
 * AutoPatch-specific implementation of progress reporting.
 *
 */
public class PatchBackboneProgress implements IBackboneProgress<PatchStage> {
	/**
	 * Only stored and returned here; no method of this class reads it.
	 */
	private CommonProgressEvent<PatchStage> progressEvent;
	/**
	 * The job is fetched anew from the backbone on every call, so the stage checks see the stage
	 * current at call time.
	 */
	private final CommonBackBone<PatchStage, PatchContext, ?> backbone;

	public PatchBackboneProgress(CommonBackBone<PatchStage, PatchContext, ?> backbone) {
		this.backbone = backbone;
	}
	@Override
	public void setProgressEvent(CommonProgressEvent<PatchStage> progressEvent) {
		this.progressEvent = progressEvent;
	}
	@Override
	public CommonProgressEvent<PatchStage> getProgressEvent() {
		return this.progressEvent;
	}
	// These methods do nothing
	@Override
	public void updateProgressStatusSuccess() {
	}
	@Override
	public void updateProgressStatusError(String cause, String reason, String action, String info,
			boolean isExecutionError, String errorMsg) {
	}
	@Override
	public void updateProgressStatusError(Exception aex, String reason, String message) {
	}
	@Override
	public void updateProgressStatusError(String errorMsg) {
	}
	@Override
	public void updateCheckFixupProgress(CommonProgressEventType eventType, String conName, String checkName) {
		// Example: during PRECHECKS an event with the SID, container, stage and check name is
		// sent; in any other stage, such as a deploy stage, the call is dropped silently.
		if (getJob().getStage() == PatchStage.PRECHECKS || getJob().getStage() == PatchStage.POSTCHECKS
			|| getJob().getStage() == PatchStage.PREFIXUPS || getJob().getStage() == PatchStage.POSTFIXUPS)
			getProgressManager().consumeEvents(
				new CommonProgressEvent<>(eventType, getJob().getOracleSid(), conName, getJob().getStage(),
					checkName));
	}

	@Override
	public void updateCheckFixupProgress(CommonProgressEventType eventType, String conName, String checkName, String details) {
		// Same stage filter as above; the details string is wrapped in a one-element array, with
		// an empty string and null filling the other slots.
		if (getJob().getStage() == PatchStage.PRECHECKS || getJob().getStage() == PatchStage.POSTCHECKS
			|| getJob().getStage() == PatchStage.PREFIXUPS || getJob().getStage() == PatchStage.POSTFIXUPS)
			getProgressManager().consumeEvents(
				new CommonProgressEvent<>(eventType, getJob().getOracleSid(), conName, getJob().getStage(),
					checkName, "", new String[]{details},null));
	}
	@Override
	public void resumeProgress() {
		// Progress is recovered before status.
		this.getProgressManager().recover();
		this.getStatusManager().recover();
	}
	@Override
	public void setProgressJobStageQueue(String[] stageQueue) {
	}
	@Override
	public void updateProgressPercentage(int percentage) {
		// Only this job-level overload forwards; the container-level overloads below have empty
		// bodies.
		getProgressManager().updateStagePencentage(getJob(), percentage);
	}
	@Override
	public void updateProgressPercentage(String conName, int percentage) {
	}
	@Override
	public void updateProgressPercentage(String conName, int percentage, String details) {
	}
	@Override
	public void writeProgressJsonFile() {
	}
	@Override
	public void addProgressEvent(CommonProgressStatus status, String details) {
		// Delegates with an empty info string.
		addProgressEvent(status, details, "");
	}
	@Override
	public void addProgressEvent(CommonProgressStatus status, String details, String info) {
		// Only FINISHED records a stage event; every other status is ignored.
		if (status == CommonProgressStatus.FINISHED) {
			getProgressManager().addStageEvent(getJob(), details, info);
		}
	}

	@Override
	public List<Observer> getAdditionalObservers() {
		return Collections.emptyList();
	}

	private CommonJob<PatchStage, ?, ?> getJob() {
		return backbone.getJob();
	}

	private ProgressManager getProgressManager() {
		return ReportingManager.getProgressManager();
	}

	private StatusManager getStatusManager() {
		return ReportingManager.getStatusManager();
	}
}
