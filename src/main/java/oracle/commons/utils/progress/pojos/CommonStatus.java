/*
 * Tracks the progress of a batch of database jobs, one entry per SID, and converts it to and from
 * JSON. It can be built from the settings' config entries or restored from JSON that getJson
 * produced. Callers report results through addStatus, which finds the job by SID and then the
 * module by name, creating the module if needed. Each update also sets the batch-wide
 * lastUpdateTime. JobStatus writes its module list under keys built from the static moduleName, so
 * the writer and the reader must use the same value.
 */
package oracle.commons.utils.progress.pojos;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.commons.config.CommonSettings;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.Directory;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;

@SuppressWarnings("java:S2384")
public class CommonStatus {
	/**
	 * Static and mutable, so it is shared by every instance. It forms the JSON keys moduleName +
	 * "s" for a job's module array and moduleName + "Name" for each module's name. With the
	 * default these are "modules" and "moduleName".
	 */
	public static String moduleName = "module";
	/**
	 * Set once, from the number of config entries or from JSON. If two config entries share a SID,
	 * the later one replaces the earlier in jobs, but both are still counted here.
	 */
	protected final int totalJobs;
	protected String lastUpdateTime = null;

	/**
	 * Keyed by SID in insertion order, so getJobs and getJson follow the config or JSON order.
	 */
	private final LinkedHashMap<String, JobStatus> jobs = new LinkedHashMap<>();
	private CommonSettings<?, ?, ?> settings = null;

	public CommonStatus(final CommonSettings<?, ?, ?> settings) {
		this.settings = settings;

		totalJobs = settings.getConfigEntries().size();
		for (final CommonConfig config : settings.getConfigEntries()) {
			final String sid = config.getSid();
			final JobStatus jobStatus = new JobStatus(settings, config);
			jobs.put(sid, jobStatus);
		}
		lastUpdateTime = Utilities.getUtcDate();
	}

	/**
	 * Expects the shape getJson writes, and "totalJobs", "lastUpdateTime" and "jobs" must be
	 * present. Restored jobs have no CommonConfig attached.
	 */
	public CommonStatus(final JsonObject status) {
		totalJobs = status.getInt("totalJobs");
		lastUpdateTime = status.getString("lastUpdateTime");

		final JsonArray array = status.getJsonArray("jobs");
		for (int i = 0; i < array.size(); i++) {
			final JsonObject job = array.getJsonObject(i);
			final String sid = job.getString("sid");
			final JobStatus jobStatus = new JobStatus(job);
			jobs.put(sid, jobStatus);
		}
	}

	/**
	 * A nonzero status records the error details on the module, and a zero status clears them. The
	 * job object is locked, so updates for one SID run one at a time while other SIDs can proceed.
	 * An unknown SID changes nothing and is only logged.
	 */
	public void addStatus(final String sid, final String moduleName, final int status, final String cause,
			final String reason, final String action, final String info, final boolean isExecutionError,
			final String errorMsg, final UpgLogger logger) {
		logger.info(sid + "-" + moduleName + "-" + status);

		final JobStatus job = jobs.get(sid);
		if (job != null) {
			synchronized (job) {
				job.lastUpdateTime = Utilities.getUtcDate();
				final CommonModuleStatus mStatus = job.getModule(moduleName);

				mStatus.setStatus(status);

				if (status != 0) {
					mStatus.addError(cause, reason, action, info, isExecutionError, errorMsg);
				} else {
					mStatus.clearError();
				}
				lastUpdateTime = job.lastUpdateTime;
			}
		} else {
			// Each SID is prefixed with a comma, giving for example ",ORCL,CDB1".
			String sidList = "";
			for (final String ss : jobs.keySet()) {
				sidList += "," + ss;
			}
			logger.info(Language.getInstance().entxt("SID_NOT_FOUND", sid, sidList));
		}
	}

	public int getTotalJobs() {
		return totalJobs;
	}

	public void setJobNo(final String sid, final int jobNo) {
		if (jobs.get(sid) != null) {
			jobs.get(sid).setJobNo(jobNo);
		}
	}

	public void setLogDirectory(final String sid, final String logDirectory) {
		if (jobs.get(sid) != null) {
			jobs.get(sid).setlogDirectory(logDirectory);
		}
	}

	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	/**
	 * Returns a new list in insertion order, but the JobStatus objects in it are the live ones.
	 */
	public List<JobStatus> getJobs() {
		final ArrayList<JobStatus> ret = new ArrayList<>();
		for (final JobStatus status : jobs.values()) {
			ret.add(status);
		}
		return ret;
	}

	public JobStatus getJob(final String sid) {
		return jobs.get(sid);
	}

	/**
	 * Overwrites only the batch timestamp. The jobs and their timestamps are left unchanged.
	 */
	public void update(final String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	/**
	 * Writes the keys the JSON constructor reads. Each job's getJson may also rewrite that job's
	 * logDirectory.
	 */
	public JsonObject getJson() {
		final JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add("totalJobs", totalJobs);
		builder.add("lastUpdateTime", lastUpdateTime);
		final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
		for (final JobStatus jobStatus : jobs.values()) {
			arrayBuilder.add(jobStatus.getJson());
		}
		builder.add("jobs", arrayBuilder.build());
		return builder.build();
	}

	/**
	 * An inner class, so each instance belongs to one CommonStatus. It holds one job's database
	 * details and its module statuses, keyed by module name.
	 */
	public class JobStatus {
		protected String sid = "";
		protected String dbName = "";
		protected int jobNo = -1;
		protected String deployMode = "";
		protected String sourceHome = "";
		protected String sourceVersion = "";
		protected String targetHome = "";
		protected String targetVersion = "";
		protected boolean isCDB = true;
		protected boolean isIncludeCDBRoot = true;
		protected String logDirectory = "";
		protected int conNumber = 0;
		protected String pdbList = "";
		protected String lastUpdateTime = null;
		protected LinkedHashMap<String, CommonModuleStatus> modules = new LinkedHashMap<>();
		protected CommonConfig uc = null;

		public JobStatus(final CommonSettings<?, ?, ?> settings, final CommonConfig uc) {
			deployMode = settings.getDepMode().name();
			sid = uc.getSid();
			dbName = uc.getDbName();
			sourceHome = uc.getSourceHome();
			sourceVersion = uc.getSourceVersion();
			targetHome = uc.getTargetHome();
			targetVersion = uc.getTargetVersion();
			isCDB = uc.isCdb();
			isIncludeCDBRoot = uc.isIncludeCDBRoot();
			if (uc.isCdb()) {
				// The count includes the root container, so a CDB with 3 PDBs gives 4. pdbList
				// then reads " PDB1 PDB2 PDB3", with a leading space.
				conNumber = uc.getPdbList().size() + 1;
				final StringBuffer pList = new StringBuffer();
				for (final Container pdb : uc.getPdbList()) {
					pList.append(" ").append(pdb.getName());
				}
				pdbList = pList.toString();
			} else {
				conNumber = 1;
				pdbList = "";
			}

			this.uc = uc;
			lastUpdateTime = Utilities.getUtcDate();
		}

		/**
		 * Keys read with a default may be missing. "sid", "jobNo", "logDirectory", "conNumber",
		 * "lastUpdateTime" and the module array must be present. The uc field stays null.
		 */
		public JobStatus(final JsonObject status) {
			sid = status.getString("sid");
			dbName = status.getString("dbName", "");
			jobNo = status.getInt("jobNo");
			deployMode = status.getString("deployMode", "");
			sourceHome = status.getString("sourceHome", "");
			sourceVersion = status.getString("sourceVersion", "");
			targetHome = status.getString("targetHome", "");
			targetVersion = status.getString("targetVersion", "");
			isCDB = status.getBoolean("isCDB", true);
			isIncludeCDBRoot = status.getBoolean("isIncludeCDBRoot", true);
			logDirectory = status.getString("logDirectory");
			conNumber = status.getInt("conNumber");
			pdbList = status.getString("pdbList", "");
			lastUpdateTime = status.getString("lastUpdateTime");

			final JsonArray array = status.getJsonArray(moduleName + "s");
			for (int i = 0; i < array.size(); i++) {
				final JsonObject module = array.getJsonObject(i);
				synchronized (modules) {
					modules.put(module.getString(moduleName + "Name"), new CommonModuleStatus(module));
				}
			}

		}

		public JsonObject getJson() {
			final JsonObjectBuilder builder = Json.createObjectBuilder();
			builder.add("sid", sid);
			builder.add("dbName", dbName);
			builder.add("jobNo", jobNo);
			builder.add("deployMode", deployMode);
			builder.add("sourceHome", sourceHome);
			builder.add("sourceVersion", sourceVersion);
			builder.add("targetHome", targetHome);
			builder.add("targetVersion", targetVersion);
			builder.add("isCDB", isCDB);
			builder.add("isIncludeCDBRoot", isIncludeCDBRoot);
			// For a job restored from JSON, uc is null. The resulting exception is caught, and the
			// stored logDirectory is used instead.
			try {
				logDirectory = uc.getPath(Directory.JOB_DIRECTORY).toString();
			} catch (final Exception e) { // keep the previous log directory when the job path is unavailable
			}
			// Replaces the last path segment with jobNo and stores the result back in the field.
			// For example, "/logs/ORCL/100" with jobNo 7 becomes "/logs/ORCL/7". With no
			// separator, ind is 0 and the whole value becomes "7".
			final int ind = logDirectory.lastIndexOf(File.separatorChar) + 1;
			final String jobNoStr = Integer.toString(jobNo);
			logDirectory = logDirectory.substring(0, ind) + jobNoStr;

			builder.add("logDirectory", logDirectory);
			builder.add("conNumber", conNumber);
			builder.add("pdbList", pdbList);
			builder.add("lastUpdateTime", lastUpdateTime);

			final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
			synchronized (modules) {
				for (final CommonModuleStatus module : modules.values()) {
					arrayBuilder.add(module.getJson());
				}
			}
			builder.add(moduleName + "s", arrayBuilder.build());
			return builder.build();
		}

		/**
		 * Matches module names case-insensitively. If no module matches, one is created with
		 * status 0 and stored under the name exactly as given. The search and the insert hold the
		 * lock in two separate blocks.
		 */
		public CommonModuleStatus getModule(final String moduleName) {
			CommonModuleStatus mStatus = null;
			synchronized (modules) {
				for (final CommonModuleStatus status : modules.values()) {
					if (status.getModuleName().equalsIgnoreCase(moduleName)) {
						mStatus = status;
						break;
					}
				}
			}
			if (mStatus == null) {
				mStatus = new CommonModuleStatus(sid, moduleName, 0);
				synchronized (modules) {
					modules.put(moduleName, mStatus);
				}
			}
			return mStatus;
		}

		/**
		 * Copies the modules under the lock, so iterating the returned list does not touch the
		 * map.
		 */
		public List<CommonModuleStatus> getModules() {
			final ArrayList<CommonModuleStatus> ret = new ArrayList<>();
			synchronized (modules) {
				for (final CommonModuleStatus status : modules.values()) {
					ret.add(status);
				}
			}
			return ret;
		}

		public String getSid() {
			return sid;
		}

		public int getJobNo() {
			return jobNo;
		}

		public void setJobNo(final int jobNo) {
			this.jobNo = jobNo;
		}

		public String getlogDirectory() {
			return logDirectory;
		}

		public void setlogDirectory(final String logDirectory) {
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
	 * Replaces each "{{tag}}" with its value, in the map's iteration order. For example, "Run
	 * {{sid}}" with sid=ORCL gives "Run ORCL". A tag whose value is null leaves its placeholder
	 * untouched.
	 */
	public static String mergeTags(String source, final Map<String, String> map) {
		String tagValue = "";
		for (final String tag : map.keySet()) {
			tagValue = map.get(tag);
			if (tagValue != null) {
				source = source.replace("{{" + tag + "}}", tagValue);
			}
		}
		return source;
	}
}
