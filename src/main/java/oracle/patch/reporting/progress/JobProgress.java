/*
 * Tracks the patching progress of one database job as a map of stage-name keys to per-stage
 * progress objects, and rolls their percentages up into a job total. It is built either from a
 * configuration entry, with stages added later by initStageProgress, or rebuilt from a saved JSON
 * object. Stage objects call back into update and updateLastUpdateTime, and each timestamp change
 * is pushed on to the parent Progress. When the job total first reaches exactly 100, the parent
 * recounts its finished jobs. The job last passed to updateStagePencentage is kept so that
 * getSummary can read stage start and end marks from it.
 */
package oracle.patch.reporting.progress;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.json.JsonArray;
import javax.json.JsonObject;

import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonJob;
import oracle.commons.utils.progress.pojos.CommonJobProgress;
import oracle.commons.utils.progress.pojos.CommonProgressEvent;
import oracle.commons.utils.progress.pojos.CommonStageProgress;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Mark;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettings;
import oracle.patch.dispatcher.def.RunAutoPatchJob;
import oracle.patch.pojo.PatchStage;

public class JobProgress extends CommonJobProgress<PatchStage> {

	protected PatchConfig config;
	/**
	 * Set only by updateStagePencentage; until then getSummary returns an empty list.
	 */
	protected CommonJob  <PatchStage, ?, ?> job;
	protected final Progress progress;
	
	public JobProgress(Progress progress, PatchConfig config , UpgLogger logger) {
		this.progress = progress;
		this.logger = logger;
		this.config = config;
		this.sid = config.getSid();
		this.totalPercentCompleted = 0 ;
		this.isCdb = config.isCdb();
		this.updateLastUpdateTime(Utilities.getUtcDate());
		if (isCdb) {
			// A CDB counts one container more than its PDB list, so 3 PDBs give 4.
			this.totalContainers=config.getPdbList().size() + 1;
		}
		else {
			this.totalContainers=1 ;
		}

		PatchSettings.getInstance().getDepMode();

		// Taken from whatever the inherited stage map holds at this point; initStageProgress
		// recomputes it once stages exist.
		totalStages = stageProgress.size() ;
		
	}
	 
	public void initStageProgress(RunAutoPatchJob runAutoPatchJob) {
		
		// The job number is refreshed on every call, even when the stages are already built.
		this.jobNo = runAutoPatchJob.getJob().getJobId();
		if (this.stageProgress.size() > 0) {
			// Stages are built only once, so a job restored from JSON keeps its recovered stage
			// data.
			return;
		}
		
		synchronized(this) {
		List<PatchStage> patchStages = runAutoPatchJob.getDefinition().getStages();
		for ( PatchStage stage  : patchStages ) {
			
			// Check and fixup stages get per-PDB tracking classes and all other stages get plain
			// percentage tracking; the key is the enum name so event lookups by stage name find
			// them.
			if ( stage == PatchStage.PRECHECKS || stage == PatchStage.POSTCHECKS ) {
				stageProgress.put (stage.name(), new StageDBCheckProgress(this,config ,  stage, logger));
			} 
			else if  ( stage == PatchStage.PREFIXUPS || stage == PatchStage.POSTFIXUPS) {
				stageProgress.put (stage.name(), new StageFixupProgress(this,config ,  stage, logger));
			}
			else 	{
				stageProgress.put (stage.name(), new StageProgress(this,  stage));
			}
		}
		}
		totalStages = stageProgress.size() ;
		this.updateLastUpdateTime(Utilities.getUtcDate());
	}
	
	
	public JobProgress(Progress progress,JsonObject jobProgress , UpgLogger logger) throws IOException {
		this.progress = progress;
		this.logger= logger;
		this.sid = jobProgress.getString("sid");
		
		// If no configuration entry has this SID, config stays null.
		List<PatchConfig> configs = PatchSettings.getInstance().getConfigEntries();
		
		for (PatchConfig conf : configs) {
			if (conf.getSid().equals(sid)) {
				this.config = conf ; break;
			}
		}
		
		// JSON-P getters throw when a key is missing, so every key here must be present in the
		// saved file.
		jobNo = jobProgress.getInt("jobNo");
		isCdb = jobProgress.getBoolean("isCDB");
		totalPercentCompleted = jobProgress.getInt("totalPercentCompleted");
		totalContainers = jobProgress.getInt("totalContainers");
		totalStages = jobProgress.getInt("totalStages");
		additionalInfo = jobProgress.getString("additionalInfo");
		lastUpdateTime = jobProgress.getString("lastUpdateTime");
		
		JsonArray stages =  jobProgress.getJsonArray("stages");
		for (int i = 0 ; i< stages.size() ; i++) {
			JsonObject json = stages.getJsonObject(i);
			String stageName = json.getString("stage");
		// Saved stages are rebuilt with the same class choice as initStageProgress, matched on the
		// stored stage name.
		if (stageName.equals(PatchStage.PRECHECKS.name()) ||  stageName.equals(PatchStage.POSTCHECKS.name())  ) {
			stageProgress.put (stageName, new StageDBCheckProgress(this,json, logger));
		}
		else if ((stageName.equals(PatchStage.PREFIXUPS.name()) ||  stageName.equals(PatchStage.POSTFIXUPS.name()) )) {
			stageProgress.put (stageName, new StageFixupProgress(this,json, logger));
		}
		else {
			stageProgress.put (stageName, new StageProgress(this,json));
		}	
		}
	}
	
	public void updateLastUpdateTime(String lastUpdateTime ) {
		this.lastUpdateTime = lastUpdateTime;
	// Propagating to the parent keeps the overall timestamp in step with every job change.
	progress.updateLastUpdateTime (lastUpdateTime);
	}
	
	@Override
	public void consumeEvents(CommonProgressEvent<PatchStage> event ) {
		// Events for stages not in the map are ignored.
		CommonStageProgress<PatchStage> progress = stageProgress.get(event.getStage().name());
		if (progress != null) {
			progress.consumeEvents(event);
			update();
			updateLastUpdateTime(Utilities.getUtcDate());
		}
	}
	
	
	  public boolean updateStagePencentage ( CommonJob  <PatchStage, ?, ?> job , int percentage) {
		  this.job = job;
		  CommonStageProgress<PatchStage> progress = stageProgress.get(job.getStage().name());
		  if (progress != null) {
			  // Returns false only when the stage already shows this exact percentage;
			  // ProgressManager uses this to skip a forced write when a stage reports 100 again.
			  if (progress.percentCompleted == percentage) {
				  return false;
			  }
			  progress.percentCompleted = percentage;
			  progress.lastUpdateTime = Utilities.getUtcDate();
			  update();
			 updateLastUpdateTime(Utilities.getUtcDate());
		  }
		  
		return true;
	  }

	  public void addStageEvent ( String stage , String eventName , String info  ) {
		  // The stage string must match a PatchStage name, since those are the map keys.
		  CommonStageProgress<PatchStage> progress = stageProgress.get(stage);
		  if (progress != null) {
			  progress.addFinishedEvent(eventName, info );
			  progress.lastUpdateTime = Utilities.getUtcDate();
			 updateLastUpdateTime(Utilities.getUtcDate());
		  }
	  }
	  
	  
	  public void update() {
		  int t=0;
		synchronized (this) {
			for ( CommonStageProgress<PatchStage> stageProgress : stageProgress.values()) {
				t+=stageProgress.percentCompleted;
			}
			
			// Integer average over all stages, for example 100, 50, 0 and 0 over 4 stages gives
			// 150/4 = 37.
			updateTotalPercentCompleted (t/totalStages);
		}
	  }
	  
	  private synchronized void updateTotalPercentCompleted(int totalPercentCompleted) {
		  if (this.totalPercentCompleted == totalPercentCompleted) {
			  return;
		  }
		  this.totalPercentCompleted = totalPercentCompleted ;
		  // Only an exact 100 triggers the parent recount, and only on a change, because equal
		  // values return early.
		  if (totalPercentCompleted == 100) {
			  progress.updateTotalFinishedJob();
		  }
	  }
	  

	  @Override
	  public ArrayList<CommonJobProgress<PatchStage>.Summary> getSummary() {
		  
		  ArrayList<CommonJobProgress<PatchStage>.Summary> ret = new ArrayList<>( ) ;
		  
		  synchronized(this) {
			  for (CommonStageProgress<PatchStage> stageProgress : stageProgress.values()) {
				  CommonJobProgress<PatchStage>.Summary summary = new CommonJobProgress.Summary();
				  PatchStage stage = stageProgress.getStage();
				  summary.setStage(stage.name());
				// Without a recorded job no marks can be read, so the empty list is returned.
				if (job == null) { return ret;}
				 Optional<Mark<PatchStage>> mark = job.getMark(stage);
				 // Stages without a mark, or with a mark lacking a start time, are left out of the
				 // summary.
				 if (mark.isPresent() == false) {continue;}
				 Optional<LocalDateTime> startTime = mark.get().getStart();
				 Optional<LocalDateTime> endTime = mark.get().getEnd();
				 
				 if (startTime.isPresent() ) {
					 if (endTime.isPresent()) {
					 // A stage is marked complete only when it has an end time; a running stage
					 // gets no completion value.
					 summary.setComplete(lang.entxt("YES"));
					 }
				 	// A running stage is measured up to now; Duration.toString gives ISO-8601 text
				 	// such as PT1H2M, and dropping the first two characters leaves 1H2M.
				 	if (endTime.orElse(LocalDateTime.now()).isAfter(startTime.get()) ) {
				 		summary.setDuration( Duration.between(startTime.get(), endTime.orElse(LocalDateTime.now())).toString().substring(2) );
				 	}
				 	else {
				 		// When the end is not after the start, the duration is shown as zero and a
				 		// message is logged.
				 		summary.setDuration(Duration.ZERO.toString().substring(2));
				 		logger.info(lang. entxt("JP_MSG1"));
				 	}
				 	 ret.add(summary );
				 }
			  }			  
			return ret; 
		  }
		  
	  }
}
