/*
 * Holds the progress of all configured databases, one JobProgress per SID, together with job
 * counts and start and last-update times. It is built fresh from the patch settings or rebuilt
 * from a saved JSON object. Job objects push their timestamps and completion back up through
 * updateLastUpdateTime and updateTotalFinishedJob.
 */
package oracle.patch.reporting.progress;

import java.io.IOException;
import java.util.Set;

import javax.json.JsonArray;
import javax.json.JsonObject;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.progress.pojos.CommonJobProgress;
import oracle.commons.utils.progress.pojos.CommonProgress;
import oracle.commons.utils.progress.pojos.CommonProgressEvent;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettings;
import oracle.patch.pojo.PatchStage;

public class Progress extends CommonProgress<PatchStage>  {
	
	public Progress(PatchSettings cfg,UpgLogger logger ) {

		// One job per configuration entry.
		this.totalJobs = cfg.getConfigEntries().size();
		// A fresh run starts with its last-update time equal to its start time.
		this.lastUpdateTime = startTime;
		this.logger = logger;
		
		for (PatchConfig config : cfg.getConfigEntries()) {		
        	String sid = config.getSid();
        	JobProgress jProgress = new JobProgress(this,config ,logger);
       	 // Keyed by SID, so a later entry with the same SID replaces the earlier one.
       	 jobsProgress.put  (  sid ,  jProgress   );       	
		}
	}
	
	public Progress(JsonObject progress , UpgLogger logger ) throws IOException {
		
		// Saved counters are restored as stored rather than recounted.
		this.totalJobs = progress.getInt("totalJobs");
		this.totalFinishedJobs = progress.getInt("totalFinishedJobs");
		this.startTime = progress.getString("startTime");
		this.lastUpdateTime = progress.getString("lastUpdateTime");
		this.logger = logger;
		JsonArray jobs =  progress.getJsonArray("jobs");
		
		for (int i = 0 ; i< jobs.size() ; i++) {
			JsonObject job = jobs.getJsonObject(i);
			 String sid = job.getString("sid");
			 jobsProgress.put  (  sid ,  new JobProgress(this,job,logger)   );       
		}
	}
	
	@Override
	public JobProgress getJobProgress(String sid) {
		// Every value put into the map by this class is a JobProgress, which makes the cast hold.
		return  (JobProgress)jobsProgress.get(sid);
	}

	public Set<String> getDBSids ( ) {
				
		return jobsProgress.keySet();
	}
	
	
	public void updateLastUpdateTime(String lastUpdateTime ) {
		this.lastUpdateTime = lastUpdateTime;
	}
	
	
	
	public void updateTotalFinishedJob() {
		// Recounting from zero means repeated calls never double-count; with three jobs of which
		// two are at 100, the result is 2.
		this.totalFinishedJobs = 0;
		for ( CommonJobProgress<PatchStage> jProgress : jobsProgress.values()) {
			if (jProgress.getTotalPercentCompleted() == 100) {
				totalFinishedJobs++;
			}
		}
	}
	
	
 	public void consumeEvents(CommonProgressEvent<PatchStage> event ) {
		// The timestamp is refreshed even when the event's SID is not tracked, and such events are
		// then dropped.
		this.lastUpdateTime  = Utilities.getUtcDate();
		JobProgress jProgress = (JobProgress)jobsProgress.get(event.getSid());
		if (jProgress != null) {jProgress.consumeEvents(event);}
	}
	


}
