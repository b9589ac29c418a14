/*
 * Records the status of one monitored module for a database and converts it to and from JSON. It
 * keeps an integer status, a list of errors and the time the record was built. The JSON
 * constructor reads back exactly the keys getJson writes, including the module-name key formed
 * from CommonStatus.moduleName plus "Name", so the two methods must change together. Adding,
 * clearing and serializing errors all lock this instance. dbName is not written to the JSON, so a
 * status rebuilt from JSON keeps its default of a single space.
 */
package oracle.commons.utils.progress.pojos;

import java.util.Vector;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.lang.Language;

public class CommonModuleStatus {
    private final Language lang = Language.getInstance();

    private String moduleName = " ";
    protected String dbName = " ";
    private int status = 0;
    /**
     * Each Vector call is synchronized on its own; the extra synchronized blocks make the
     * iteration in getJson exclusive with addError and clearError.
     */
    private Vector<Error> errors = new Vector<>();
    private String lastUpdateTime = " ";

    /**
     * Constructor
     *
     * @param dbName - db being checked
     * @param moduleName - module being monitored
     * @param status - status of module
     */
    public CommonModuleStatus(String dbName, String moduleName, int status) {
        // A null dbName is replaced by the text Language returns for "NONE".
        this.dbName = (dbName == null ? lang.txt("NONE") : dbName);
        this.moduleName = moduleName;
        this.status = status;
        // Stamped once here; no other method in this class updates it, so later setStatus,
        // addError or clearError calls leave it unchanged.
        this.lastUpdateTime = Utilities.getUtcDate();
    }

    /**
     * Constructor from json object
     *
     * @param status - json to get object
     */
    public CommonModuleStatus(JsonObject status) {
        // getString and getInt throw if a key is missing or holds the wrong type, so the input
        // must carry every field getJson writes.
        this.moduleName = status.getString(CommonStatus.moduleName + "Name");
        this.status = status.getInt("status");

        // Every array entry must hold all six error fields. Its info passes through the Error
        // constructor, which applies the newline and quote rewrite again.
        JsonArray array = status.getJsonArray("errors");
        for (int i = 0; i < array.size(); i++) {
            JsonObject error = array.getJsonObject(i);

            String cause = error.getString("cause");
            String reason = error.getString("reason");
            String action = error.getString("action");
            String info = error.getString("info");
            boolean isExecutionError = error.getBoolean("isExecutionError");
            String errorMsg = error.getString("errorMsg");

            this.errors.add(new Error(cause, reason, action, info,
                    isExecutionError, errorMsg));
        }
        // dbName is not read here; it keeps the field default.
        this.lastUpdateTime = status.getString("lastUpdateTime");
    }

    /**
     * Get the status of the module
     *
     * @return - status of the module
     */
    public int getStatus() {
        return status;
    }

    /**
     * Get the errors of the module
     *
     * @return - an array of errors of the module
     */
    public Error[] getErrors() {
        // Builds a fresh array, so resizing it does not touch the stored list. The Error objects
        // themselves are shared, however, so calling their setters changes this status's errors.
        synchronized (this) {
            Error[] ret = new Error[this.errors.size()];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = this.errors.get(i);
            }
            return ret;
        }
    }

    /**
     * Register error to the module
     *
     * @param cause - error's cause
     * @param reason - error's reason
     * @param action - error's action
     * @param info - error's info
     * @param isExecutionError - flag to show if error is execution error
     * @param errorMsg - error message if any
     */
    public void addError(String cause, String reason, String action, String info, Boolean isExecutionError,
                         String errorMsg) {

        // Only the append is locked; the Error is built before the lock is taken.
        Error error = new Error(cause, reason, action, info, isExecutionError, errorMsg);
        synchronized (this) {
            this.errors.add(error);
        }
    }

    /**
     * Clear all the registered errors
     */
    public void clearError() {
        synchronized (this) {
            this.errors.clear();
        }
    }

    /**
     * Return last update time of this module status
     *
     * @return - last update time of this module status
     */
    public String getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * Get JSON representation
     *
     * @return - JsonObject with representation of object
     */
    public JsonObject getJson() {
        JsonObjectBuilder builder = Json.createObjectBuilder();

        // Same key the JSON constructor reads, built from CommonStatus.moduleName plus "Name".
        builder.add(CommonStatus.moduleName + "Name", this.moduleName);
        builder.add("status", this.status);

        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        synchronized (this) {
            for (Error error : this.errors) {
                arrayBuilder.add(error.getJson());
            }
        }
        builder.add("errors", arrayBuilder.build());

        builder.add("lastUpdateTime", this.lastUpdateTime);

        return builder.build();
    }

    /**
     * Non-static inner class tied to its CommonModuleStatus. Its constructor is package-private,
     * so only code in this package can create one.
     */
    public class Error {
        private String cause = " ";
        private String reason = " ";
        private String action = " ";
        private String info = " ";
        private boolean isExecutionError = false;
        private String errorMsg = " ";


        public JsonObject getJson() {
            JsonObjectBuilder builder = Json.createObjectBuilder();

            // Null text fields are written as empty strings because JsonObjectBuilder.add rejects
            // null values.
            builder.add("cause", this.cause == null ? "" : this.cause);
            builder.add("reason", this.reason == null ? "" : this.reason);
            builder.add("action", this.action == null ? "" : this.action);
            builder.add("info", this.info == null ? "" : this.info);
            builder.add("isExecutionError", this.isExecutionError);
            builder.add("errorMsg", this.errorMsg == null ? "" : this.errorMsg);

            return builder.build();
        }

        Error(String cause, String reason, String action, String info,
              Boolean isExecutionError, String errorMsg) {
            this.cause = cause;
            this.reason = reason;
            this.action = action;
            //Replace all new line by <br/> in info section to help with web representation
            this.info = info != null ? info.replaceAll(Constants.NEW_LINE, " <br/> ").replaceAll("\"", "'") : "";
            // Unboxing into the primitive field throws NullPointerException when isExecutionError
            // is null.
            this.isExecutionError = isExecutionError;
            this.errorMsg = errorMsg;
        }

        /**
         * Return the cause of this error
         *
         * @return - cause of this error
         */
        public String getCause() {
            return this.cause;
        }

        /**
         * Return the reason of this error
         *
         * @return - reason of this error
         */
        public String getReason() {
            return this.reason;
        }

        /**
         * Return the action of this error
         *
         * @return - action of this error
         */
        public String getAction() {
            return this.action;
        }

        /**
         * Return the info of this error
         *
         * @return - info of this error
         */
        public String getInfo() {
            return this.info;
        }

        /**
         * Return isExecutionError flag of this error
         *
         * @return - isExecutionError flag of this error
         */
        public Boolean getIsExecutionError() {
            return this.isExecutionError;
        }

        /**
         * Return errorMsg of this error
         *
         * @return - errorMsg of this error
         */
        public String getErrorMsg() {
            return errorMsg;
        }

        /**
         * Set the cause of this error
         *
         * @param cause - cause to set for this error
         */
        public void setCause(String cause) {
            this.cause = cause;
        }

        /**
         * Set the reason of this error
         *
         * @param reason - reason to set for this error
         */
        public void setReason(String reason) {
            this.reason = reason;
        }

        /**
         * Set the action of this error
         *
         * @param action - action to set for this error
         */
        public void setAction(String action) {
            this.action = action;
        }

        /**
         * Set the info of this error
         *
         * @param info - info to set for this error
         */
        public void setInfo(String info) {
            // Applies the same rewrite as the constructor, so info has the same form whichever way
            // it was set.
            this.info = info != null ? info.replaceAll(Constants.NEW_LINE, " <br/> ").replaceAll("\"", "'") : "";
        }

        /**
         * Set the isExecutionError flag of this error
         *
         * @param isExecutionError - isExecutionError flag to set for this error
         */
        public void setIsExecutionError(Boolean isExecutionError) {
            // A null argument throws NullPointerException on unboxing, as in the constructor.
            this.isExecutionError = isExecutionError;
        }

        /**
         * Set errorMsg for this error if any
         *
         * @param errorMsg - error message to set for this error
         */
        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }
    }
}
