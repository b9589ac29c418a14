/*
 * Tracks the progress of all upgrade jobs: a map from SID to JobStatus, where each job holds a map
 * from module name to ModuleStatus. The tree is built either from UpgradeSettings at start or from
 * JSON produced by getJson. Progress arrives through addStatus, which creates module entries on
 * demand and refreshes both the job and the overall timestamps. Insertion-ordered maps keep jobs
 * and modules in the order they were added, which is also their order in the JSON output.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Pojo object with current status.
 */


public class Status{

    // JSON field names.
    protected int totalJobs = 0;
    // any status update time
    protected String lastUpdateTime = null;

    /**
     * Keyed by the SID exactly as getSID returned it. A repeated SID overwrites the earlier job,
     * while totalJobs still counts every config entry.
     */
    private LinkedHashMap<String, JobStatus> jobs = new LinkedHashMap<>();

    public class JobStatus {

        /**
         * uc is not written, so a JobStatus rebuilt from JSON has a null uc.
         */
        public JsonObject getJson(){
            JsonObjectBuilder builder = Json.createObjectBuilder();
            builder.add("sid", this.sid);
            builder.add("jobNo", this.jobNo);
            builder.add("logDirectory", this.logDirectory);
            builder.add("conNumber", this.conNumber);
            builder.add("lastUpdateTime", this.lastUpdateTime);

            JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
            for(ModuleStatus module : this.modules.values()){
                arrayBuilder.add(module.getJson());
            }

            builder.add("modules", arrayBuilder.build());
            return builder.build();
        }

        // JSON field names.
        protected String 		sid = "";
        protected int        	jobNo = -1;
        protected String     	logDirectory = "";
        protected int		 	conNumber = 0 ;
        protected String lastUpdateTime = null;

        /**
         * Keys keep the case of the first name used, but getModule matches names
         * case-insensitively against the stored module names.
         */
        protected LinkedHashMap<String, ModuleStatus> modules = new LinkedHashMap<>();

        protected UpgradeConfig uc;

        /**
         * A CDB counts its PDBs plus one for the root, so three PDBs give conNumber 4; a non-CDB
         * gives 1.
         */
        public JobStatus(UpgradeConfig uc){
            this.sid = uc.getSID();
            if(uc.isCdb()){
                conNumber = uc.getPdbList().size() + 1;
            } else {
                conNumber = 1;
            }
            this.uc  	= uc;
            this.lastUpdateTime = UpgradeUtilities.getUtcDate();
        }

        public JobStatus(JsonObject status){
            this.sid = status.getString("sid");
            this.jobNo = status.getInt("jobNo");
            this.logDirectory = status.getString("logDirectory");
            this.conNumber = status.getInt("conNumber");
            this.lastUpdateTime = status.getString("lastUpdateTime");
            JsonArray array = status.getJsonArray("modules");
            for(int i=0; i < array.size(); ++i){
                JsonObject module = array.getJsonObject(i);
                this.modules.put(module.getString("moduleName"), new ModuleStatus(module));
            }
        }

        /**
         * Scans linearly, ignoring case, so "Setup" and "SETUP" resolve to the same entry. On a
         * miss it creates a status-0 module named with the job's sid, which the ModuleStatus
         * constructor trims and lower-cases, and stores it under the name as passed. The method
         * does no locking itself; addStatus, which is synchronized, calls it.
         */
        public ModuleStatus getModule(String moduleName){
            ModuleStatus mStatus = null;
            for(ModuleStatus status : this.modules.values()){
                if(status.getModuleName().equalsIgnoreCase(moduleName)){
                    mStatus = status;
                    break;
                }
            }

            if(mStatus == null){
                mStatus = new ModuleStatus(this.sid, moduleName, 0);
                this.modules.put(moduleName, mStatus);
            }

            return mStatus;
        }

        /**
         * Returns a new list, while the ModuleStatus objects in it are shared with this job.
         */
        public List<ModuleStatus> getModules(){
            ArrayList<ModuleStatus> ret = new ArrayList<>();
            for(ModuleStatus status: this.modules.values()){
                ret.add(status);
            }
            return ret;
        }

        public String getsid() {
            return sid;
        }

        public int getJobNo() {
            return jobNo;
        }

        public void setJobNo(int jobNo) {
            this.jobNo = jobNo;
        }

        public String getlogDirectory() {
            return logDirectory;
        }

        public void setlogDirectory(String logDirectory) {
            this.logDirectory = logDirectory;
        }

        public int getConNumber() {
            return conNumber;
        }

        public String getLastUpdateTime() {
            return lastUpdateTime;
        }
    }

    /**
     * totalJobs is the number of config entries, which can exceed the number of map entries when
     * SIDs repeat.
     */
    public Status(UpgradeSettings cfg){
        totalJobs = cfg.getConfigEntries().size();

        for (UpgradeConfig config : cfg.getConfigEntries()){
            String sid = config.getSID();
            JobStatus jobStatus = new JobStatus(config);
            this.jobs.put(sid, jobStatus);
        }
        this.lastUpdateTime  = UpgradeUtilities.getUtcDate();
    }

    /**
     * Reads the keys that getJson writes. Jobs are re-keyed by the sid stored in each job object.
     */
    public Status(JsonObject status){
        this.totalJobs = status.getInt("totalJobs");
        this.lastUpdateTime = status.getString("lastUpdateTime");
        JsonArray array = status.getJsonArray("jobs");
        for(int i=0; i< array.size(); ++i){
            JsonObject job = array.getJsonObject(i);
            String sid = job.getString("sid");
            JobStatus jobStatus = new JobStatus(job);
            this.jobs.put(sid, jobStatus);
        }
    }

    /**
     * Adds a new status.
     *
     * @param  sid
     * @param  moduleName
     * @param  status
     */
    public synchronized void addStatus(String sid, String moduleName, int status, String cause, String reason, String action, String info, boolean isExecutionError, String errorMsg){
        // Tries the SID as given, then upper case, then lower case, so "orcl" finds a job stored
        // as "ORCL" on the second try. If all three fail, job is null and the next line throws
        // NullPointerException.
        JobStatus job = this.jobs.get(sid);
        if(job == null) job = this.jobs.get(sid.toUpperCase());
        if(job == null) job = this.jobs.get(sid.toLowerCase());
        job.lastUpdateTime = UpgradeUtilities.getUtcDate();
        // The module is looked up or created even for status 0, so a zero status registers the
        // module and refreshes the timestamps without adding an error.
        ModuleStatus mStatus = job.getModule(moduleName);
        // A non-zero status overwrites the module status and appends one error; nothing here sets
        // the status back to 0.
        if(status != 0) {
            mStatus.setStatus(status);
            mStatus.addError(cause, reason, action, info, isExecutionError, errorMsg);
        }
        // The overall timestamp follows whichever job was updated last.
        this.lastUpdateTime  = job.lastUpdateTime;
    }

    public int getTotalJobs()
    {return (totalJobs);}

    /**
     * Unlike addStatus, this looks the SID up in its exact case only, and an unknown SID is
     * ignored.
     */
    public void setJobNo(String sid, int jobNo){
        if(this.jobs.get(sid) != null){
            this.jobs.get(sid).setJobNo(jobNo);}
    }

    /**
     * Uses the same exact-case lookup as setJobNo, and an unknown SID is ignored.
     */
    public void setLogDirectory(String sid, String logDirectory){
        if(this.jobs.get(sid) != null){
            this.jobs.get(sid).setlogDirectory(logDirectory);}
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public List<JobStatus> getJobs(){
        ArrayList<JobStatus> ret = new ArrayList<>();
        for(JobStatus status : this.jobs.values()){
            ret.add(status);
        }
        return ret;
    }

    /**
     * Exact-case lookup that returns null for an unknown SID.
     */
    public JobStatus getJob(String sid){
        return this.jobs.get(sid);
    }

    // add an update on the fly
    public void update(String lastUpdateTime){
        this.lastUpdateTime = lastUpdateTime;
    }

    // return a json object 
    public synchronized JsonObject getJson(){
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("totalJobs", this.totalJobs);
        builder.add("lastUpdateTime", this.lastUpdateTime);
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        for(JobStatus jobStatus : this.jobs.values()){
            arrayBuilder.add(jobStatus.getJson());
        }
        builder.add("jobs", arrayBuilder.build());
        return builder.build();
    }
}
