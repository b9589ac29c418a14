package oracle.upgrade.autoupgrade.dispatcher.v2.def;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Supplier;

import oracle.commons.dispatcher.JobDefinitionWithStages;
import oracle.commons.dispatcher.JobStageValidation;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The Task Definition
 */
public class AutoUpgDefinition extends
        JobDefinitionWithStages<CommonException, AutoUpgAction, JobStageValidation, Stage, AutoUpgStage> {

    /**
     * Creates an instance with nothing special going on and passing an empty list of scheduled futures
     * @param stageList the list of stages in the job
     * @param logger the logger to use
     */
    public AutoUpgDefinition(List<AutoUpgStage> stageList, UpgLogger logger) {
        this(stageList, Collections::emptyList, logger);
    }

    /**
     * Creates an instance of the class with the needed stage type variants
     * @param stageList the list of stages in the job
     * @param threadSupplier the thread supplier to use
     * @param logger the logger to use
     */
    public AutoUpgDefinition(List<AutoUpgStage> stageList,
                             Supplier<List<ScheduledFuture<?>>> threadSupplier,
                             UpgLogger logger) {
        super(stageList,threadSupplier,logger);
    }


    public List<AutoUpgStage> getAutoUpgStages() {
        return this.getJobStages();
    }


}
