/*
 * Tracks a stage that has only a percentage and events, with no per-PDB data, and links it to its
 * owning JobProgress.
 */
package oracle.patch.reporting.progress;

import javax.json.JsonObject;

import oracle.commons.utils.progress.pojos.CommonStageProgress;
import oracle.patch.pojo.PatchStage;

public class StageProgress extends CommonStageProgress<PatchStage> {

		protected final JobProgress jobProgress;
		
		public StageProgress(JobProgress jobProgress,  PatchStage stage) {
			super ();
			this.jobProgress = jobProgress;
			this.stage= stage;
		}
		
		public StageProgress(JobProgress jobProgress,JsonObject  jsonObject ) {
			super(PatchStage.class, jsonObject );
			this.jobProgress = jobProgress;
		}
		
		public void updateLastUpdateTime(String lastUpdateTime ) {
			this.lastUpdateTime = lastUpdateTime;
			// Passes the time up so that the job and overall timestamps move with this stage.
			jobProgress.updateLastUpdateTime (lastUpdateTime);
		}

	}
