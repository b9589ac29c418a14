/*
 * Tracks prefixup and postfixup stage progress per PDB for one job, built from a configuration
 * entry or from saved JSON. The inherited pdbConsumeEvent applies each event, and a matched PDB
 * causes the owning JobProgress to recompute its total and take this stage's timestamp.
 */
package oracle.patch.reporting.progress;

import java.io.IOException;

import javax.json.JsonObject;

import oracle.commons.utils.progress.pojos.CommonProgressEvent;
import oracle.commons.utils.progress.pojos.stages.CommonStageFixupProgress;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.pojo.PatchStage;

public class StageFixupProgress extends CommonStageFixupProgress<PatchStage> {
	
	protected final JobProgress jobProgress;
	protected final UpgLogger logger;
	
	public StageFixupProgress (JobProgress jobProgress,  PatchConfig config , PatchStage stage , UpgLogger logger ) {
		super(config,stage );
		this.jobProgress = jobProgress;
		this.logger=logger;
	}

	
	public StageFixupProgress( JobProgress jobProgress,JsonObject  jsonObject , UpgLogger logger ) throws IOException {
		super(PatchStage.class, jsonObject );
		this.jobProgress = jobProgress;
		this.logger=logger;
	}
	
	
	@Override
	public void  consumeEvents(CommonProgressEvent<PatchStage> event) {
		
		 // Non-fixup events are ignored, since only those carry per-PDB fixup data.
		 if(event.getStage() != PatchStage.PREFIXUPS &&  event.getStage() != PatchStage.POSTFIXUPS   )   {
			 return;
		 }
		
			 CommonStageFixupProgress<PatchStage>.StageFixupPDBProgress pdb =  pdbConsumeEvent (  event ) ;
		 
			 // A null result means no PDB entry changed, so nothing is propagated.
			 if(pdb != null) {		
				 jobProgress.update();
				 jobProgress.updateLastUpdateTime(lastUpdateTime);
			 }
		 } 
	 
	 

	
}
