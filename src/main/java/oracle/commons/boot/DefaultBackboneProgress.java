package oracle.commons.boot;

import java.util.Collections;
import java.util.List;
import java.util.Observer;

import oracle.commons.pojo.IBackboneProgress;
import oracle.commons.utils.progress.pojos.CommonProgressEvent;
import oracle.commons.utils.progress.pojos.CommonProgressEventType;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;

/**
 * Progress of the default options: with no utility registered there is no job whose progress
 * is written, so only the current event is kept.
 */
class DefaultBackboneProgress implements IBackboneProgress<DefaultStage> {

    private CommonProgressEvent<DefaultStage> progressEvent;

    @Override
    public void setProgressEvent(CommonProgressEvent<DefaultStage> commonProgressEvent) {
        this.progressEvent = commonProgressEvent;
    }

    @Override
    public CommonProgressEvent<DefaultStage> getProgressEvent() {
        return progressEvent;
    }

    @Override
    public void updateProgressStatusSuccess() {
        // no progress file without a utility
    }

    @Override
    public void updateProgressStatusError(String eventName, String message, String eventMessage, String cause,
                                          boolean fatal, String stage) {
        // no progress file without a utility
    }

    @Override
    public void updateProgressStatusError(Exception e, String eventMessage, String message) {
        // no progress file without a utility
    }

    @Override
    public void updateProgressStatusError(String message) {
        // no progress file without a utility
    }

    @Override
    public void updateCheckFixupProgress(CommonProgressEventType type, String path, String groupName) {
        // no progress file without a utility
    }

    @Override
    public void updateCheckFixupProgress(CommonProgressEventType type, String path, String groupName, String message) {
        // no progress file without a utility
    }

    @Override
    public void resumeProgress() {
        // no progress file without a utility
    }

    @Override
    public void setProgressJobStageQueue(String[] stageQueue) {
        // no progress file without a utility
    }

    @Override
    public void updateProgressPercentage(int percentCurrent) {
        // no progress file without a utility
    }

    @Override
    public void updateProgressPercentage(String message, int percentCurrent) {
        // no progress file without a utility
    }

    @Override
    public void updateProgressPercentage(String message, int percentCurrent, String groupName) {
        // no progress file without a utility
    }

    @Override
    public void writeProgressJsonFile() {
        // no progress file without a utility
    }

    @Override
    public void addProgressEvent(CommonProgressStatus progressStatus, String stage) {
        // no progress file without a utility
    }

    @Override
    public void addProgressEvent(CommonProgressStatus progressStatus, String eventDetails, String stage) {
        // no progress file without a utility
    }

    @Override
    public List<Observer> getAdditionalObservers() {
        return Collections.emptyList();
    }
}
