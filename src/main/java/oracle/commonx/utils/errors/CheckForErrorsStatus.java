package oracle.commonx.utils.errors;

/**
 * Result of a search for errors in a command output or a log file: 0 when none was found, 1 otherwise, with the
 * error lines found as reason.
 */
public class CheckForErrorsStatus {
    private final int status;
    private final String statusReason;

    public CheckForErrorsStatus(int status) {
        this(status, "");
    }

    public CheckForErrorsStatus(int status, String statusReason) {
        this.status = status;
        this.statusReason = statusReason;
    }

    public int getStatus() {
        return status;
    }

    /**
     * @return the error lines found, separated by line breaks; empty if none
     */
    public String getStatusReason() {
        return statusReason == null ? "" : statusReason;
    }

    @Override
    public String toString() {
        return "CheckForErrorsStatus{status=" + status + ", statusReason=" + statusReason + '}';
    }
}
