/*
 * Exception for JSON that could not be parsed; it names the source in the message and keeps the
 * raw JSON text for callers.
 */
package oracle.patch.utils.errors;

import oracle.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Failed to parse JSON response from {0}")
public class UPDATER105 extends AutoPatchException {

    private final String json;

    /**
     * The source defaults to "Oracle Updater".
     */
    public UPDATER105(Throwable cause, String json) {
        this(cause, json, "Oracle Updater");
    }

    public UPDATER105(Throwable cause, String json, String source) {
        super(cause, new String[] {source}, null);
        this.json = json;
    }

    public String getJson() {
        return this.json;
    }
}
