package oracle.upgrade.autoupgrade.dispatcher.v2.def;

import java.util.Collections;
import java.util.List;

import oracle.commons.dispatcher.JobStageValidation;
import oracle.commons.dispatcher.JobStageWithSkip;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Common Information about each stage
 */
public class AutoUpgStage extends JobStageWithSkip<Stage, CommonException,AutoUpgAction,JobStageValidation> {



    /**
     * Create an instance of the Stage
     * @param stage the stage
     * @param stageAction the action associated with the stage
     * @param logger The logger to use
     */
    public AutoUpgStage(Stage stage,
                        AutoUpgAction stageAction,
                        UpgLogger logger,
                        boolean allowSkip) {
        this(stage,stageAction,Collections.emptyList(),logger,allowSkip);
    }

    /**
     * Create an instance of the Stage
     * @param stage the stage
     * @param stageAction the action associated with the stage
     * @param validations The validations to execute
     * @param logger The logger to use
     */
    public AutoUpgStage(Stage stage,
                        AutoUpgAction stageAction,
                        List<JobStageValidation> validations,
                        UpgLogger logger,
                        boolean allowSkip) {
        super(stage,stageAction, validations, logger,allowSkip);
    }


    @Override
    public boolean recordContext() {
        return this.stage != Stage.PRECHECKS && this.stage != Stage.POSTCHECKS;
    }
}
