/*
 * Lists progress states with codes 0 to 5 in declaration order; CommonStageProgress matches event
 * values against the ERROR and ABORTED names.
 */
package oracle.commons.utils.progress.pojos;

/**
 * This enum stores status of progress
 */
public enum CommonProgressStatus {
    STARTED(0),
    RUNNING(1),
    ABORTED(2),
    SKIPPED(3),
    FINISHED(4),
    ERROR(5);

    private int val;

    CommonProgressStatus(int i) {
        this.val = i;
    }

    public int getVal() {
        return this.val;
    }
}
