package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import oracle.commons.utils.progress.pojos.CommonProgressStatus;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;

/**
 * Reports the progress of the cluster steps of a job
 */
public class RACProgressHelper extends BackBone {

    /**
     * @param jobId job whose progress is reported
     */
    public RACProgressHelper(int jobId) {
        super(jobId);
    }

    /**
     * @param percentage percentage reached
     * @param message    what is being done
     */
    public void updateRACProgress(int percentage, String message) {
        progress.updateProgressPercentage(message, percentage);
    }

    /**
     * @param e       the failure
     * @param message what failed
     */
    public void writeStatusError(Exception e, String message) {
        progress.updateProgressStatusError(e, message, message);
    }

    /**
     * @param message what finished
     */
    public void writeStatusSuccess(String message) {
        progress.addProgressEvent(CommonProgressStatus.FINISHED, message);
    }
}
