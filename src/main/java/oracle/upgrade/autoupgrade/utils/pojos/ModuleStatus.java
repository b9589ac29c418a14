/*
 * Records one module's outcome for one database: a numeric status, a UTC timestamp and an ordered
 * list of Error entries, with conversion to and from JSON. getJson writes moduleName, status,
 * errors and lastUpdateTime, and the JsonObject constructor reads the same keys back, so the two
 * must change together. dbName is not written, so a status rebuilt from JSON keeps the placeholder
 * " " for it. Error is an inner non-static class, so each Error is tied to the ModuleStatus that
 * created it.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.Vector;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.helpers.UpgradeUtilities;

public class ModuleStatus {

    /**
     * Used only by the first constructor, to supply the NONE text when no database name is given.
     */
    private final Language lang = Language.getInstance();

    private String          moduleName = " ";

    protected String        dbName = " ";
    /**
     * Zero is what a freshly created module gets from Status.JobStatus.getModule, and
     * Status.addStatus records an error only for non-zero values.
     */
    private int status = 0;

    // Track error
    public class Error{
        private String cause = " ";
        private String reason = " ";
        private String action = " ";
        private String info = " ";
        private boolean isExecutionError = false;
        private String errorMsg = " ";

        public JsonObject getJson(){
            JsonObjectBuilder builder = Json.createObjectBuilder();
            builder.add("cause", cause);
            builder.add("reason", reason);
            builder.add("action", action);
            builder.add("info", info);
            builder.add("isExecutionError", isExecutionError);
            builder.add("errorMsg", errorMsg);
            return builder.build();
        }

        Error(String cause, String reason, String action, String info, Boolean isExecutionError, String errorMsg){
            this.cause = cause;
            this.reason = reason;
            this.action = action;
            // Newlines become " <br/> " and double quotes become single quotes, so the stored info
            // is already escaped. A null info, or a null isExecutionError when it is unboxed,
            // throws NullPointerException.
            this.info = info.replaceAll(Constants.NEW_LINE, " <br/> ").replaceAll("\"", "'");
            this.isExecutionError = isExecutionError;
            this.errorMsg = errorMsg;
        }

        public String getCause(){
            return this.cause;
        }
        public String getReason(){
            return this.reason;
        }
        public String getAction(){
            return this.action;
        }
        public String getInfo(){
            return this.info;
        }
        public Boolean getIsExecutionError(){
            return this.isExecutionError;
        }
        public String getErrorMsg(){
            return this.errorMsg;
        }

        public void setCause(String cause) {
            this.cause = cause;
        }
        public void setReason(String reason) {
            this.reason = reason;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setInfo(String info) {
            // Applies the same escaping as the constructor, so info set later matches info given
            // at creation.
            this.info = info.replaceAll(Constants.NEW_LINE, " <br/> ").replaceAll("\"", "'");
        }

        public void setIsExecutionError(Boolean isExecutionError) {
            this.isExecutionError = isExecutionError;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }
    }
    /**
     * Keeps errors in insertion order, which is also the order of the JSON errors array.
     */
    private Vector<Error> errors = new Vector<>();

    private String lastUpdateTime = " ";


    public ModuleStatus(String dbName, String moduleName, int status){
        // The name is trimmed and lower-cased, so " ORCL " is stored as "orcl".
        this.dbName = dbName == null ? lang.txt("NONE") : dbName.trim().toLowerCase();
        this.moduleName = moduleName;
        this.status = status;
        this.lastUpdateTime = UpgradeUtilities.getUtcDate();
    }

    /**
     * The javax.json getters throw if a key is missing or has the wrong type, so a partial
     * document fails instead of loading with defaults.
     */
    public ModuleStatus(JsonObject status){
        this.moduleName = status.getString("moduleName");
        this.status = status.getInt("status");
        JsonArray array = status.getJsonArray("errors");
        for(int i=0; i < array.size(); ++i) {
            JsonObject error = array.getJsonObject(i);
            String cause = error.getString("cause");
            String reason = error.getString("reason");
            String action = error.getString("action");
            // The info read back was escaped when written; escaping it again changes nothing,
            // because no newlines or double quotes remain.
            String info = error.getString("info");
            boolean isExecutionError = error.getBoolean("isExecutionError");
            String errorMsg = error.getString("errorMsg");
            this.errors.add(new Error(cause, reason, action, info, isExecutionError, errorMsg));
        }
        this.lastUpdateTime = status.getString("lastUpdateTime");
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns a fresh array, so adding errors later does not change it. The Error objects are
     * shared, though, so their setters change this status.
     */
    public Error[] getErrors(){
        Error[] ret = new Error[this.errors.size()];
        for(int i=0; i< ret.length; ++i){
            ret[i] = this.errors.get(i);
        }
        return ret;
    }

    public void addError(String cause, String reason, String action, String info, Boolean isExecutionError, String errorMsg){
        Error error = new Error(cause, reason, action, info, isExecutionError, errorMsg);
        this.errors.add(error);
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public String getModuleName(){
        return this.moduleName;
    }

    /**
     * Stores the value as given, without the trimming and lower-casing the constructor applies.
     */
    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void SetModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public JsonObject getJson(){
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("moduleName", this.moduleName);
        builder.add("status", this.status);
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        for(Error error : this.errors){
            arrayBuilder.add(error.getJson());
        }

        builder.add("errors", arrayBuilder.build());

        builder.add("lastUpdateTime", this.lastUpdateTime);
        return builder.build();
    }
}
