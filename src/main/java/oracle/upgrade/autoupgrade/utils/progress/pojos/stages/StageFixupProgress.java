package oracle.upgrade.autoupgrade.utils.progress.pojos.stages;

import javax.json.JsonObject;

import oracle.commons.utils.progress.pojos.CommonProgressEvent;
import oracle.commons.utils.progress.pojos.stages.CommonStageFixupProgress;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class StageFixupProgress extends CommonStageFixupProgress<Stage>{

    /**
     * Class constructor
     * @param config - configuration
     * @param stage - start stage (will be PREFIXUPS or POSTFIXUPS)
     */
    public StageFixupProgress(UpgradeConfig config, Stage stage)  {
        super(config, stage);
    }

    /**
     * Class constructor
     * @param jsonObject - json object used to retrieve class content
     * @throws Exception
     */
    public StageFixupProgress(JsonObject jsonObject) throws Exception {
        super(Stage.class, jsonObject);
    }


    @Override
    public void consumeEvents(CommonProgressEvent<Stage> event) {
        if(event.getStage() != Stage.PREFIXUPS && event.getStage() != Stage.POSTFIXUPS)
            return;
        pdbConsumeEvent(event);
    }
}
