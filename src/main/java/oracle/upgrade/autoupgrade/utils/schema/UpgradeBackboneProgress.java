package oracle.upgrade.autoupgrade.utils.schema;

import java.util.Collections;
import java.util.List;
import java.util.Observer;

import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.IBackboneProgress;
import oracle.commons.utils.progress.pojos.CommonProgressEvent;
import oracle.commons.utils.progress.pojos.CommonProgressEventType;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.jobManager.monitor.ProgressMonitor;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Specialized backbone progress. Related to the related backbone as well as the related stage
 *
 * @see CommonBackBone
 */
public class UpgradeBackboneProgress implements IBackboneProgress<Stage> {

    /** The related job */
    private final CommonJob<Stage, ?, ?> job;
    /** The related backbone */
    private final CommonBackBone<Stage, ?, ?> backbone;
    /**
     * The current progress event. This is read by the observer.
     *
     * @see CommonProgressEventType
     */
    private CommonProgressEvent<Stage> progressEvent = null;

    /** The logger to be used */
    private final UpgLogger logger;

    /** The language resource */
    private final Language lang = Language.getInstance();

    /**
     * Creates a new instance.
     *
     * @param backbone The related backbone
     */
    public UpgradeBackboneProgress(final CommonBackBone<Stage, ?, ?> backbone) {
        this.job = backbone.getJob();
        this.backbone = backbone;
        this.logger = backbone.logger;
    }

    /**
     * This function set the status of a process.
     */
    @Override
    public void updateProgressStatusSuccess() {
        this.updateProgressPercentage(100);
        this.postProgressEvent(CommonProgressEventType.WRITESTATUSJSON,
                new String[] { this.job.getStage().name(), String.valueOf(0), "", this.lang.txt("NONE"),
                        this.lang.txt("NONE"), this.lang.txt("RETURN_SUCCESS"), "false", this.lang.txt("NONE") });

        if (this.job.getStage().equals(Stage.PDBSUPG)) {
            this.postProgressEvent(CommonProgressEventType.WRITESTATUSJSON,
                    new String[] { Stage.POSTCHECKS.name(), String.valueOf(0), "", this.lang.txt("NONE"),
                            this.lang.txt("NONE"), this.lang.txt("RETURN_SUCCESS"), "false", this.lang.txt("NONE") });
        }
    }

    /**
     * This function set the status of a process to error.
     *
     * @param cause
     *            Describes the error cause (e.g. can't write file)
     * @param reason
     *            Describes the reason of the error (e.g. nospace left)
     * @param action
     *            Describes the action to fix (e.g. free 50Mb)
     * @param info
     *            Full description of the error
     * @param isExecutionError
     *            Whether this is an execution error
     * @param errorMsg
     *            error code and message from the process
     */
    @Override
    public void updateProgressStatusError(final String cause, final String reason, final String action,
            final String info, final boolean isExecutionError, final String errorMsg) {
        this.postProgressEvent(CommonProgressEventType.WRITESTATUSJSON, new String[] { this.job.getStage().name(),
                String.valueOf(1), cause, reason, action, info, String.valueOf(isExecutionError), errorMsg });
    }

    /**
     * This function set the status of a process to error.
     *
     * @param aex
     *            The error exception.
     * @param reason
     *            Describes the reason of the error (e.g. nospace left)
     * @param message
     *            Full description of the error
     */
    @Override
    public void updateProgressStatusError(final Exception aex, final String reason, final String message) {
        this.updateProgressStatusError(aex.getMessage(), reason, "", message, true, "");
    }

    /**
     * This function set the status of a process to error.
     *
     * @param errorMsg
     *            Additional error information.
     **/
    @Override
    public void updateProgressStatusError(final String errorMsg) {
        this.updateProgressStatusError(this.lang.txt("NONE"), this.lang.txt("NONE"), this.lang.txt("NONE"),
                this.lang.txt("NONE"), true, errorMsg);
    }

    @Override
    public void updateCheckFixupProgress(final CommonProgressEventType eventType, final String conName,
            final String checkName) {
        this.setProgressEvent(new CommonProgressEvent<>(eventType, this.job.getOracleSid(), conName,
                this.job.getStage(), checkName, this.logger));
    }

    @Override
    public void updateCheckFixupProgress(final CommonProgressEventType eventType, final String conName,
            final String checkName, final String details) {
        this.setProgressEvent(new CommonProgressEvent<>(eventType, this.job.getOracleSid(), conName, this.job.getStage(),
                checkName, "", new String[] { details }, this.logger));
    }

    /**
     * Executes a resume process and sets a progress event.
     */
    @Override
    public void resumeProgress() {
        this.setProgressEvent(new CommonProgressEvent<>(CommonProgressEventType.RESUMEPROGRESS, this.job.getOracleSid(),
                "", this.job.getStage(), "", this.logger));
    }

    /**
     * This function writes information about the stages to ensure, the progress writes an informative output.
     *
     * @param stageQueue
     *            A string array describing the order of the stages
     */
    @Override
    public void setProgressJobStageQueue(final String[] stageQueue) {
        this.postProgressEvent(CommonProgressEventType.SETJOBSTAGEQUEUE, stageQueue);
    }

    /**
     * This function set the progress percentage of a process.
     *
     * @param percentage
     *            The percentage to set
     */
    @Override
    public void updateProgressPercentage(final int percentage) {
        this.setProgressEvent(
                new CommonProgressEvent<>(CommonProgressEventType.UPDATEPERCENTAGE, this.job.getOracleSid(),
                        this.job.getOracleSid(), this.job.getStage(), "", String.valueOf(percentage), this.logger));
    }

    /**
     * This function set the progress percentage of a process for a specific stage on a pdb.
     *
     * @param percentage
     *            The percentage to set
     * @param conName
     *            container name
     */
    @Override
    public void updateProgressPercentage(final String conName, final int percentage) {
        this.setProgressEvent(new CommonProgressEvent<>(CommonProgressEventType.UPDATEPERCENTAGE,
                this.job.getOracleSid(), conName, this.job.getStage(), "", String.valueOf(percentage), this.logger));
    }

    @Override
    public void updateProgressPercentage(final String conName, final int percentage, final String details) {
        this.setProgressEvent(new CommonProgressEvent<>(CommonProgressEventType.UPDATEPERCENTAGE,
                this.job.getOracleSid(), conName, this.job.getStage(), "", String.valueOf(percentage),
                new String[] { details }, this.logger));
    }

    /**
     * This function writes the current progress status information to a JSON data file.
     */
    @Override
    public void writeProgressJsonFile() {
        this.setProgressEvent(new CommonProgressEvent<>(CommonProgressEventType.WRITEJSONFILE, this.job.getOracleSid(),
                this.job.getOracleSid(), this.job.getStage(), "", "", this.logger));
    }

    /** Adds a common progress events */
    @Override
    public void addProgressEvent(final CommonProgressStatus status, final String details) {
        this.setProgressEvent(new CommonProgressEvent<>(CommonProgressEventType.COMMONEVENT, this.job.getOracleSid(),
                this.job.getOracleSid(), this.job.getStage(), details, status.name(), new String[] { "" }, this.logger));
    }

    /**
     * Adds a common progress events
     */
    @Override
    public void addProgressEvent(final CommonProgressStatus status, final String details, final String info) {
        this.setProgressEvent(new CommonProgressEvent<>(CommonProgressEventType.COMMONEVENT, this.job.getOracleSid(),
                this.job.getOracleSid(), this.job.getStage(), details, status.name(), new String[] { info },
                this.logger));
    }

    /**
     * Sets the progress event and notifies the monitors if the given progress is not null
     *
     * @param progressEvent
     *            The progress to be used
     */
    @Override
    public void setProgressEvent(final CommonProgressEvent<Stage> progressEvent) {
        this.progressEvent = progressEvent;

        // dont send notify. if the progress event is empty
        if (progressEvent != null) {
            this.backbone.setChangedAndNotify();
        }
    }

    /**
     * Gets the current backbone progress
     *
     * @see #setProgressEvent(CommonProgressEvent)
     *
     * @return The current progress or null if not related yet
     */
    @Override
    public CommonProgressEvent<Stage> getProgressEvent() {
        return this.progressEvent;
    }

    /**
     * Creates and posts a progress event of the given event type with the given additional info
     *
     * @see #setProgressEvent(CommonProgressEvent)
     *
     * @param eventType
     *            The event type
     * @param additionalInfo
     *            The additional information
     */
    private void postProgressEvent(final CommonProgressEventType eventType, final String[] additionalInfo) {
        this.setProgressEvent(new CommonProgressEvent<>(eventType, this.job.getOracleSid(), this.job.getOracleSid(),
                this.job.getStage(), "", "", additionalInfo, this.logger));
    }

    @Override
    public List<Observer> getAdditionalObservers() {
        // the progress monitor is a singleton, so the same observer is returned on every call
        return Collections.singletonList(ProgressMonitor.getInstance());
    }

}
