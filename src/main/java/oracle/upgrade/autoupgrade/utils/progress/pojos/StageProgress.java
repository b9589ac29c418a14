/*
 * Plain per-stage progress for stages without a dedicated type, either started empty for one stage
 * or restored from its JSON form.
 */
package oracle.upgrade.autoupgrade.utils.progress.pojos;

import javax.json.JsonObject;

import oracle.commons.utils.progress.pojos.CommonStageProgress;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class StageProgress extends CommonStageProgress<Stage> {
	public StageProgress(Stage stage) {
		this.stage = stage;
	}
	
	public StageProgress(JsonObject jsonObject) {
		super(Stage.class, jsonObject);
	}
}
