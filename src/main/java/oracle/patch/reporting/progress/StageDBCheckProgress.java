/*
 * Tracks precheck and postcheck stage progress per PDB for one job, created either from a
 * configuration entry or from saved JSON. Event handling for each PDB is left to the inherited
 * pdbConsumeEvent, and any change is pushed up to the owning JobProgress so that the job total and
 * timestamps follow.
 */
package oracle.patch.reporting.progress;

import java.io.IOException;

import javax.json.JsonObject;

import oracle.commons.utils.progress.pojos.CommonProgressEvent;
import oracle.commons.utils.progress.pojos.stages.CommonStageDBCheckProgress;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.pojo.PatchStage;

public class StageDBCheckProgress extends CommonStageDBCheckProgress<PatchStage>{
		
		protected final JobProgress jobProgress;
		protected final UpgLogger logger;
		
		public StageDBCheckProgress  (JobProgress jobProgress,  PatchConfig config , PatchStage stage , UpgLogger logger) {
			super(config,stage );
			this.jobProgress = jobProgress;
			this.logger=logger;
		}
		
		
		public StageDBCheckProgress( JobProgress jobProgress,JsonObject  jsonObject , UpgLogger logger ) throws IOException {
			super(PatchStage.class, jsonObject );
			this.jobProgress = jobProgress;
			this.logger=logger;
		}
		
		
		@Override  
		public void  consumeEvents(CommonProgressEvent<PatchStage> event) {

		 // Events for any other stage are ignored.
		 if(event.getStage() != PatchStage.PRECHECKS &&  event.getStage() != PatchStage.POSTCHECKS   ) {
			 return;
		 }

			 CommonStageDBCheckProgress<PatchStage>.StagePrecheckPDBProgress pdb =  pdbConsumeEvent (  event ) ;
		 
			 // Only when an event matched a PDB entry are the job total and this stage's timestamp
			 // passed upward.
			 if(pdb != null) {		
				 jobProgress.update();
				 jobProgress.updateLastUpdateTime(lastUpdateTime);
			 }
		 } // end consumeEvents
		 
	 
	
}
