/*
 * Holds an upgrade status code with an info text and a reason text, both settable through chained
 * setters that return the same object. The getters turn a null text into an empty string, so
 * callers never get null from them. processError fills both texts from the logger's current log
 * position and a failure message, localized through Language.entxt.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * DBUpgrade Status
 * Stores Status and status reason as message wrapped in Language.entxt
 */
public class UpgradeStatus  {
    private String statusReason = "";
    private String statusInfo = "";
    private int status;

    public UpgradeStatus(final int status) {
        this(status, "", "");
    }

    public UpgradeStatus(int status, String info, String reason) {
        this.status = status;
        this.statusInfo = info;
        this.statusReason = reason;
    }

    public UpgradeStatus setStatus(int status) {
        this.status = status;
        return this;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusInfo() {
        return statusInfo == null? "" : statusInfo;
    }

    public UpgradeStatus setStatusInfo(String statusInfo) {
        this.statusInfo = statusInfo;
        return this;
    }

    public String getStatusReason() {
        return statusReason == null? "" : statusReason;
    }

    public UpgradeStatus setStatusReason(String statusReason) {
        this.statusReason = statusReason;
        return this;
    }

    /**
     * Info points at the logger's local file and next line number, falling back to "" and 1 when
     * the logger reports none; reason wraps the message as a failed DBUPGRADE phase. The status
     * code is left unchanged.
     */
    public void  processError(UpgLogger logger, String message) {
        long num = logger.getLocalFileLNextineNumber().orElse(1L);
        String str = logger.getLocalFileName().orElse("");
        this.setStatusInfo(Language.getInstance().entxt("CHECK_LOG", str, Long.toString(num)));
        this.setStatusReason(Language.getInstance().entxt("PHASE_FAILED", message, Stage.DBUPGRADE));
    }
}
