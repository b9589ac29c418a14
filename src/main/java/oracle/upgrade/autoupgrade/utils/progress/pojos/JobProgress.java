/*
 * Tracks one upgrade job's progress as a map of per-stage progress objects keyed by stage name,
 * built either from a config and the deploy mode or from saved JSON. Events arrive through
 * consumeEvents: a stage-queue event fills the map once, and any other event is routed to its
 * stage before the job percentage is recomputed as the integer mean of all stages. getSummary
 * reads stage start and end marks from the running job table to report completion and elapsed
 * time. Map walks and total updates hold the object's lock.
 */
package oracle.upgrade.autoupgrade.utils.progress.pojos;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.json.JsonArray;
import javax.json.JsonObject;

import oracle.commons.utils.progress.pojos.CommonJobProgress;
import oracle.commons.utils.progress.pojos.CommonProgressEvent;
import oracle.commons.utils.progress.pojos.CommonProgressEventType;
import oracle.commons.utils.progress.pojos.CommonStageProgress;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.Mark;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.utils.progress.pojos.stages.StageDBCheckProgress;
import oracle.upgrade.autoupgrade.utils.progress.pojos.stages.StageDBUpgradeProgress;
import oracle.upgrade.autoupgrade.utils.progress.pojos.stages.StageFixupProgress;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class JobProgress extends CommonJobProgress<Stage> {
	
	/**
	 * Kept so stage objects created later, when the stage queue arrives, use the same config; the
	 * JSON constructor leaves it null when no config entry has a matching SID.
	 */
	protected UpgradeConfig config = null; 

	public JobProgress(UpgradeConfig config, UpgLogger logger){
		this.logger = logger;
		this.config = config;
		this.sid = config.getSID();
		this.totalPercentCompleted = 0;
		this.isCdb = config.isCdb();
		
		// A CDB counts one container more than its PDB list, e.g. 3 PDBs give 4; a non-CDB is a
		// single container.
		if (isCdb)
			totalContainers = config.getPdbList().size() + 1;
		else
			totalContainers = 1;
		
		// Only ANALYZE, FIXUPS and POSTFIXUPS get their stages up front; any other mode leaves the
		// map empty and totalStages at 0 until a SETJOBSTAGEQUEUE event supplies the stage list.
		DeployMode deployMode = UpgradeSettings.getInstance().getDepMode();
		if (deployMode == DeployMode.ANALYZE)
			stageProgress.put(Stage.PRECHECKS.name(), new StageDBCheckProgress(config, Stage.PRECHECKS));
		else if (deployMode == DeployMode.FIXUPS) {
			stageProgress.put(Stage.PRECHECKS.name(), new StageDBCheckProgress(config, Stage.PRECHECKS));
			stageProgress.put(Stage.PREFIXUPS.name(), new StageFixupProgress(config, Stage.PREFIXUPS));
		} else if (deployMode == DeployMode.POSTFIXUPS) {
			stageProgress.put(Stage.POSTCHECKS.name(), new StageDBCheckProgress(config, Stage.POSTCHECKS));
			stageProgress.put(Stage.POSTFIXUPS.name(), new StageFixupProgress(config, Stage.POSTFIXUPS));
		}
		
		totalStages = stageProgress.size();
	}

	//create StageProgress for each stage when the SETJOBSTAGEQUEUE event is encountered
	private void createDeployStageProgress(String[] stageList, UpgLogger logger) {		
		// A map that is already filled, by the constructor or by an earlier queue event, turns
		// later queue events into no-ops, so the stage set is fixed once.
		if (stageProgress.size() > 0) {
			return;
		}
		
		synchronized (this) { 
			for (int i = 0; i < stageList.length; i++) {
				// Names are upper-cased before lookup; a name with no matching constant makes
				// valueOf throw IllegalArgumentException.
				Stage stage = Stage.valueOf(stageList[i].toUpperCase());
				switch(stage) {
				case PDBSUPG:
					stageProgress.put(Stage.PDBSUPG.name(), new StageProgress(Stage.PDBSUPG));
					break;
				case GRP:
					stageProgress.put(Stage.GRP.name(), new StageProgress(Stage.GRP));
					break;
				case PREUPGRADE:
					stageProgress.put(Stage.PREUPGRADE.name(), new StageProgress(Stage.PREUPGRADE));
					break;
				case PRECHECKS:
					stageProgress.put(Stage.PRECHECKS.name(), new StageDBCheckProgress(config, Stage.PRECHECKS));
					break;
				case PREFIXUPS:
					stageProgress.put(Stage.PREFIXUPS.name(), new StageFixupProgress(config, Stage.PREFIXUPS));
					break;
				case DRAIN:
					stageProgress.put(Stage.DRAIN.name(), new StageProgress(Stage.DRAIN));
					break;
				case CREATEORACLEHOME:
					stageProgress.put(Stage.CREATEORACLEHOME.name(), new StageProgress(Stage.CREATEORACLEHOME));
					break;
				case DBUPGRADE:
					stageProgress.put(Stage.DBUPGRADE.name(), new StageDBUpgradeProgress(config));
					break;
				case POSTCHECKS:
					stageProgress.put(Stage.POSTCHECKS.name(), new StageDBCheckProgress(config, Stage.POSTCHECKS));
					break;
				case POSTFIXUPS:
					stageProgress.put(Stage.POSTFIXUPS.name(), new StageFixupProgress(config, Stage.POSTFIXUPS));
					break;
				case POSTUPGRADE:
					stageProgress.put(Stage.POSTUPGRADE.name(), new StageProgress(Stage.POSTUPGRADE));
					break;
				case NONCDBTOPDB:
					stageProgress.put(Stage.NONCDBTOPDB.name(), new StageProgress(Stage.NONCDBTOPDB));
					break;
				case CLONEPDB:
					stageProgress.put(Stage.CLONEPDB.name(), new StageProgress(Stage.CLONEPDB));
					break;
				default:
					break;
				}
			}	
		
		}
		
		// Counted from the map, so a name repeated in the list counts once.
		totalStages = stageProgress.size() ;
	}
	
	public JobProgress(JsonObject jobProgress, UpgLogger logger) throws Exception {
		this.logger = logger;
		this.sid = jobProgress.getString("sid");
		List<UpgradeConfig> configs = UpgradeSettings.getInstance().getConfigEntries();
	
		for (UpgradeConfig conf : configs) {
			if (conf.getSID().equals(sid)) {
				config = conf;
				break;
			}
		}
		
		// Fields are read with the strict javax.json getters, so a missing key or a wrong type
		// throws instead of falling back to a default.
		this.jobNo = jobProgress.getInt("jobNo");
		this.isCdb = jobProgress.getBoolean("isCDB");
		this.totalPercentCompleted = jobProgress.getInt("totalPercentCompleted");
		this.totalContainers = jobProgress.getInt("totalContainers");
		this.totalStages = jobProgress.getInt("totalStages");
		this.additionalInfo = jobProgress.getString("additionalInfo");
		this.lastUpdateTime = jobProgress.getString("lastUpdateTime");
		
		JsonArray stages = jobProgress.getJsonArray("stages");
		for(int i = 0; i < stages.size(); i++) {
			JsonObject json = stages.getJsonObject(i);
			String stageName = json.getString("stage");
			Stage stage = Stage.valueOf(stageName.toUpperCase());
			// PDBSUPG, and any stage not listed, falls to default and is not restored;
			// consumeEvents reroutes PDBSUPG events to other stages anyway.
			switch(stage) {
			case GRP:
			case PREUPGRADE:
			case DRAIN:
			case CREATEORACLEHOME:
			case POSTUPGRADE:
			case NONCDBTOPDB:
			case CLONEPDB:
				stageProgress.put(stage.name(), new StageProgress(json));
				break;
			case PRECHECKS:
			case POSTCHECKS:
				stageProgress.put(stage.name(), new StageDBCheckProgress(json));
				break;
			case PREFIXUPS:
			case POSTFIXUPS:
				stageProgress.put(stage.name(), new StageFixupProgress(json));
				break;
			case DBUPGRADE:
				stageProgress.put(stage.name(), new StageDBUpgradeProgress(json));
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void consumeEvents(CommonProgressEvent<Stage> event) {
		// Stamped for every event, including the queue event and events for stages this job does
		// not track.
		lastUpdateTime = UpgradeUtilities.getUtcDate();
		
		if(event.getEventType() == CommonProgressEventType.SETJOBSTAGEQUEUE){
			createDeployStageProgress(event.getAditionalInfo(),event.getLogger());
			return;
		} 
		
		// PDBSUPG events are accounted to the check, fixup or upgrade stage they belong to
		if(event.getStage() == Stage.PDBSUPG) {
			// Check events go to POSTCHECKS, fixup events to POSTFIXUPS, and all others to
			// DBUPGRADE; the event object itself is changed, so later readers see the new stage.
			if(event.getEventType().isCheckEvent()) {
				event.setStage(Stage.POSTCHECKS);
			}			
			else if(event.getEventType().isFixupEvent()) {
				event.setStage(Stage.POSTFIXUPS);
			}
			else event.setStage(Stage.DBUPGRADE);
		}
		
		CommonStageProgress<Stage> progress = stageProgress.get(event.getStage().name());
		// Events for stages not in the map are dropped and leave the total unchanged.
		if(progress != null) {
			progress.consumeEvents(event);
			update();
		}
	}

	/**
	 * Averages stage percentages with integer division, e.g. stages at 100, 100 and 50 give 250 /
	 * 3 = 83, with the remainder dropped. The divisor is totalStages rather than the count of
	 * values summed, so the two must agree for the mean to reach 100.
	 */
	private void update() {
		int totalPercentCompleted = 0;
		synchronized (this) { 
			for (CommonStageProgress<Stage> stageProgress : this.stageProgress.values()) {
				totalPercentCompleted += stageProgress.percentCompleted;
			}
			updateTotalPercentCompleted(totalPercentCompleted / totalStages);			
		}		
	}
	
	/**
	 * Uses the same lock as update, which already holds it when calling here; Java monitors are
	 * reentrant, so the nested call does not block.
	 */
	private synchronized void updateTotalPercentCompleted(int totalPercentCompleted) {
		this.totalPercentCompleted = totalPercentCompleted;
	}

	@Override
	public ArrayList<Summary> getSummary() {
		ArrayList<Summary> ret = new ArrayList<Summary>();
		
		synchronized (this) {
			for (CommonStageProgress<Stage> progress : this.stageProgress.values()) {
				Summary summary = new Summary();
				Stage stage = progress.getStage();			
				summary.setStage(stage.name());
				
				// Looked up for each stage; if the job is no longer in the table, the rows
				// gathered so far are returned.
				UpgradeJob job = AutoUpgradeMain.jobsTable.get(jobNo); 
				if (job == null) return ret;						
				Optional<Mark<Stage>> mark = job.getMark(stage);
				
				if(!mark.isPresent()) continue;
				
				Optional<LocalDateTime> startTime = mark.get().getStart();
				Optional<LocalDateTime> endTime = mark.get().getEnd();
				
				if(startTime.isPresent()) {
					// Complete is set only once an end time exists; a stage still running is
					// measured against the current time.
					if(endTime.isPresent()) summary.setComplete(lang.entxt("YES"));
					if (endTime.orElse(LocalDateTime.now()).isAfter(startTime.get())) {
						// Duration.toString gives ISO-8601 text such as PT1H2M3S; substring(2)
						// drops the PT to leave 1H2M3S.
						summary.setDuration(
							Duration.between(
								startTime.get(),
								endTime.orElse(LocalDateTime.now())
							).toString().substring(2));
					}
					else {
						// An end that is not after the start, including an equal one, is reported
						// as 0S and logged.
						summary.setDuration(Duration.ZERO.toString().substring(2));
						logger.info(lang.entxt("JP_MSG1"));
					}

					ret.add(summary);
				}
			}		
			return ret;
		}
	}	
}
