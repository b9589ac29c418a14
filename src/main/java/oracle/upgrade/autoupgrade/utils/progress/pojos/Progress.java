/*
 * Holds the progress of every job in a run, keyed by SID, with one JobProgress per config entry.
 * It is built either from the current settings at start or from saved JSON, where each job entry
 * is rebuilt through the JobProgress JSON constructor.
 */
package oracle.upgrade.autoupgrade.utils.progress.pojos;

import javax.json.JsonArray;
import javax.json.JsonObject;

import oracle.commons.utils.progress.pojos.CommonProgress;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class Progress extends CommonProgress<Stage> {

	public Progress(UpgradeSettings cfg, UpgLogger logger) {
		this.totalJobs = cfg.getConfigEntries().size();
		// Begins equal to the inherited startTime, so the last update time starts at the run's
		// start.
		this.lastUpdateTime = startTime;
		this.logger = logger;
		for (UpgradeConfig config : cfg.getConfigEntries()) {
			String sid = config.getSID();
			JobProgress jProgress = new JobProgress(config, logger);
			this.jobsProgress.put(sid, jProgress);
		}
	}
	
	public Progress(JsonObject progress, UpgLogger logger) throws Exception {
		this.totalJobs = progress.getInt("totalJobs");
		this.totalFinishedJobs = progress.getInt("totalFinishedJobs");
		this.startTime = progress.getString("startTime");
		this.lastUpdateTime = progress.getString("lastUpdateTime");
		this.logger = logger;
		
		JsonArray jobs = progress.getJsonArray("jobs");
		for (int i = 0; i < jobs.size(); i++) {
			JsonObject job = jobs.getJsonObject(i);
			String sid = job.getString("sid");
			// A parse failure in any job entry propagates, so one bad entry fails the whole load.
			jobsProgress.put(sid, new JobProgress(job, logger));
		}
	}
	
}
