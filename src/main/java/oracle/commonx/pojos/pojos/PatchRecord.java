package oracle.commonx.pojos.pojos;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * A patch applied to a database, as its SQL patch registry records it.
 */
public final class PatchRecord implements Serializable {
    private static final long serialVersionUID = 3180453416734585118L;

    private final LocalDateTime actionTime;
    private final String action;
    private final String status;
    private final String description;
    private final int patchId;

    private PatchRecord(LocalDateTime actionTime, String action, String status, String description, int patchId) {
        this.actionTime = actionTime;
        this.action = action;
        this.status = status;
        this.description = description;
        this.patchId = patchId;
    }

    /**
     * @param actionTime  when the patch action ran
     * @param action      action (APPLY, ROLLBACK)
     * @param status      status of the action
     * @param description patch description
     * @param patchId     patch number
     * @return the record
     */
    public static PatchRecord newInstance(LocalDateTime actionTime, String action, String status,
                                          String description, int patchId) {
        return new PatchRecord(actionTime, action, status, description, patchId);
    }

    public LocalDateTime getActionTime() {
        return actionTime;
    }

    public String getAction() {
        return action;
    }

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    public int getPatchId() {
        return patchId;
    }

    @Override
    public String toString() {
        return "PatchRecord{patchId=" + patchId + ", action=" + action + ", status=" + status + ", actionTime="
                + actionTime + ", description=" + description + '}';
    }
}
