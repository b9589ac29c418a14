/*
 * Owns the Progress tree and keeps it saved as JSON in the progress directory. A first execution
 * starts fresh; otherwise the state is read back from the file, and a fresh tree is built if
 * reading fails with an IOException. The file is written once at construction, stage setup and a
 * stage newly reaching 100 force a write, and other updates are written at most once per
 * configured interval.
 */
package oracle.patch.reporting.progress;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonJob;
import oracle.commons.utils.progress.pojos.CommonProgressEvent;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchSettings;
import oracle.patch.dispatcher.def.RunAutoPatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.patch.reporting.ReportingFiles;

	public class ProgressManager   {

		private Progress     progress;
		private final Path progressDir;
		private final Path progressJson;
		private final UpgLogger logger;
		/**
		 * Starts at construction, so the first throttled write waits a full interval.
		 */
		private long lastWriteTimestamp = System.currentTimeMillis();
		/**
		 * In seconds; updateJson multiplies it by 1000.
		 */
		private final int writeInterval;

	
	public ProgressManager (Path progressDir ) throws IOException {
		
		PatchSettings settings = PatchSettings.getInstance();
		writeInterval = settings .getProgressWritingInterval();
		this.progressDir = progressDir;
		this.progressJson = progressDir.resolve (ReportingFiles.DB_PROGRESS_FILE .getName());
		this.logger = settings.getLogger(); 	
		
		if (settings.isFirstExecution()) {
			this.progress = new Progress(settings, settings.getLogger());
		} 
		else  {
			recover( );
		}
		writeJson();
	}
	
	public void recover( ) {
	Language lang = Language.getInstance();
	try (JsonReader jsonReader =  Json.createReader(new InputStreamReader(new FileInputStream(progressJson.toFile())) ) ) {
		PatchSettings settings = PatchSettings.getInstance();

		JsonObject jsonContent = jsonReader.readObject();		 
		this.progress = new Progress(jsonContent , settings.getLogger());
		
	} catch (IOException e) {
		// A missing or unreadable file lands here and leads to a fresh tree built from the
		// settings.
		logger.warn(e.getMessage());
		logger.warn(lang.entxt("CAN_NOT_INITIATE_PROGRESS_OBJECTS"));
		this.progress = new Progress(PatchSettings.getInstance(), logger);
	}
	}
	
	public  synchronized void writeJson() {
		// Synchronized so that concurrent writes of the same file do not interleave.
		Utilities.writeJsonToFile(progressJson, progress::getJson, logger);
		
	}
	
	public  synchronized void updateJson() {
		// With an interval of 30, a write happens only once more than 30000 ms have passed since
		// the last throttled write; forced writes through writeJson do not reset this timestamp.
		if (System.currentTimeMillis() > lastWriteTimestamp + writeInterval*1000  ) {
			writeJson();
			lastWriteTimestamp =System.currentTimeMillis();
		}
	}
	
	
	public void initJobStages(RunAutoPatchJob runAutoPatchJob) {
		
		JobProgress jobProgress = progress.getJobProgress(runAutoPatchJob.getJob().getOracleSid());
		// Jobs whose SID is not tracked are ignored.
		if (jobProgress == null) {return;}
		jobProgress.initStageProgress(runAutoPatchJob);
		writeJson();
		
	}
	
	
	public void updateStagePencentage ( CommonJob  <PatchStage, ?, ?> job , int percentage) {
		
		JobProgress jobProgress = progress.getJobProgress(job.getOracleSid());
		if (jobProgress == null) {return;}
		 boolean ret = jobProgress.updateStagePencentage( job ,  percentage); 
	  // A stage newly reaching 100 is written at once; every other change, including a repeated
	  // 100, waits for the throttle.
	  if (ret && percentage == 100) {
		  writeJson();
	  }
	  else {
		  updateJson();
	  }
	}
	
	
	public void addStageEvent (   CommonJob  <PatchStage, ?, ?> job  , String event , String info ) {
		
		JobProgress jobProgress = progress.getJobProgress(job.getOracleSid());
		  if (jobProgress == null) {return;}
		  // The job's stage name is used as the key into that job's stage map.
		  jobProgress.addStageEvent(job.getStageName(), event, info  );
		  updateJson();
		
	}
	
	public Progress getProgress() {
		return this.progress;
	}
	
	 public void consumeEvents(CommonProgressEvent<PatchStage> event ) {
		  // Events change only memory; the next write picks them up.
		  progress.consumeEvents(event);
	  }
	
	
	
	
}
