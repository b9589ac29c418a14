package oracle.upgrade.autoupgrade.noncdbtopdb.helper;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One row of the PDB_PLUG_IN_VIOLATIONS view: a reason why a database described in an XML file
 * (or a plugged PDB) is not, or not fully, compatible with the CDB it goes into.
 */
public class PluginViolation implements Serializable {

    private static final long serialVersionUID = -2318561094215728571L;

    /**
     * The causes of plug-in violations, as the CAUSE column names them.
     */
    public enum PluginCause {
        NONCDB_TO_PDB("Non-CDB to PDB"),
        COMPONENT("OPTION"),
        PARAMETER("Parameter"),
        SQL_PATCH("SQL Patch"),
        VERSION("VSN not match"),
        WALLET_KEY("Wallet Key Needed"),
        APEX("APEX"),
        CHARACTER_SET("Database CHARACTER SET"),
        NATIONAL_CHARACTER_SET("National Character Set"),
        SERVICE_NAME("Service Name Conflict"),
        COMPATIBILITY("Compatibility"),
        OTHER("");

        private final String causeText;

        PluginCause(String causeText) {
            this.causeText = causeText;
        }

        /**
         * @return the text of the CAUSE column for this cause
         */
        public String getCauseText() {
            return causeText;
        }

        /**
         * @param text value of the CAUSE column
         * @return the cause, OTHER when the text names none of them
         */
        public static PluginCause fromText(String text) {
            final String value = text == null ? "" : text.trim();
            return Arrays.stream(values())
                    .filter(cause -> cause != OTHER && cause.causeText.equalsIgnoreCase(value))
                    .findFirst().orElse(OTHER);
        }
    }

    private final String name;
    private final String cause;
    private final String type;
    private final int errorNumber;
    private final int line;
    private final String message;
    private final String status;
    private final String action;
    private final int conId;

    /**
     * @param name        NAME column: the PDB the violation is about
     * @param cause       CAUSE column
     * @param type        TYPE column (ERROR or WARNING)
     * @param errorNumber ERROR_NUMBER column, 0 when none
     * @param line        LINE column
     * @param message     MESSAGE column
     * @param status      STATUS column (PENDING, RESOLVED, IGNORE)
     * @param action      ACTION column
     * @param conId       CON_ID column, 0 when none
     */
    public PluginViolation(String name, String cause, String type, int errorNumber, int line, String message,
                           String status, String action, int conId) {
        this.name = trim(name);
        this.cause = trim(cause);
        this.type = trim(type);
        this.errorNumber = errorNumber;
        this.line = line;
        this.message = trim(message);
        this.status = trim(status);
        this.action = trim(action);
        this.conId = conId;
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    public String getName() {
        return name;
    }

    public String getCause() {
        return cause;
    }

    public PluginCause getPluginCause() {
        return PluginCause.fromText(cause);
    }

    /**
     * @param pluginCause a cause
     * @return true when the violation has that cause
     */
    public boolean hasCause(PluginCause pluginCause) {
        return getPluginCause() == pluginCause;
    }

    public String getType() {
        return type;
    }

    public boolean isError() {
        return "ERROR".equalsIgnoreCase(type);
    }

    public boolean isWarning() {
        return "WARNING".equalsIgnoreCase(type);
    }

    public int getErrorNumber() {
        return errorNumber;
    }

    public int getLine() {
        return line;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    /**
     * @return true while the violation is not resolved nor ignored
     */
    public boolean isPending() {
        return "PENDING".equalsIgnoreCase(status);
    }

    public String getAction() {
        return action;
    }

    public int getConId() {
        return conId;
    }

    /**
     * @return the violation as shown in reports and logs
     */
    public String getReportableString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(type).append(": ").append(cause).append(": ").append(message);
        if (errorNumber != 0) {
            sb.append(" (ORA-").append(String.format("%05d", errorNumber)).append(')');
        }
        if (!action.isEmpty()) {
            sb.append(" - ").append(action);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "PluginViolation{name=" + name + ", cause=" + cause + ", type=" + type + ", errorNumber=" + errorNumber
                + ", line=" + line + ", message=" + message + ", status=" + status + ", action=" + action
                + ", conId=" + conId + '}';
    }
}
