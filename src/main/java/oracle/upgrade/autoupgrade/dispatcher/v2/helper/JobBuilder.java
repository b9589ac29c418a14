/*
 * Builds an AutoUpgDefinition for AutoUpgrade by specialising the generic CommonJobBuilder to
 * AutoUpgrade's stage, action and definition types. A JobDefinitionCreator adds stages through
 * addAutoUpgradeStageIf, in run order, and create then wraps the collected stages into the
 * definition. Plain lambdas registered as generic methods are adapted into AutoUpgAction objects
 * by getGenericAction.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.helper;

import oracle.commons.dispatcher.JobStageValidation;
import oracle.commons.dispatcher.helper.CommonJobBuilder;
import oracle.commons.dispatcher.helper.GenericAction;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgStage;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.JobDefinitionCreator;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Job definition builder object for AutoUpgrade.
 * <p>
 * An instance of this class is passed to a JobDefinitionCreator object which is responsible for populating this object.
 * An example of such a class is an implementation for the deployment mode.
 * Use {@link #addAutoUpgradeStageIf(boolean, Stage)} to decide whether to include a specific
 * stage in the definition. Stages will be executed in the order they are added.
 * <p>
 * Once all desired functionality is added to the definition, call {@code create()} on the instance to build the
 * definition.
 *
 */

public class JobBuilder extends CommonJobBuilder<Stage, CommonException, AutoUpgAction, JobStageValidation, AutoUpgStage, AutoUpgDefinition, JobBuilder> {

    /**
     * Create an instance of this job builder.
     * <p>
     * Use the constructors of the various implementations to provide functionality for the (real) run mode.
     * This object is passed to an object implementing the JobDefinitionCreator interface, which in turn
     * has intimate knowledge of which stages will be executed for a given deployment mode.
     *
     * @param creator the creator object.
     * @param logger the logger.
     */
    public JobBuilder(JobDefinitionCreator creator, UpgLogger logger) {
        // AutoUpgStage::new is the factory the base class uses to make each stage entry, and
        // DISPATCH is passed to it as a stage.
        super(AutoUpgStage::new, creator, logger, Stage.DISPATCH);
        // A setup stage is needed to track new job state.
        addGenericMethod(Stage.SETUP, () -> {}, true);
    }

    @Override
    public AutoUpgAction getGenericAction(GenericAction<CommonException> genericAction) {
        // The adapter runs the wrapped action and reports success unconditionally. Any
        // CommonException the action throws propagates to the caller instead.
        return new AutoUpgAction() {
            @Override
            public boolean executeStage() throws CommonException {
                genericAction.executeAction();
                return true;
            }

            @Override
            public void stopNow() {
                // Not supported yet
            }
        };
    }

    /**
     * Add a method object from the specified stage to the definition.
     *
     * @param stage the stage on which to execute the method.
     * @return this object.
     */
    public JobBuilder addAutoUpgradeStage(Stage stage) {
        // Shorthand for adding a stage with the condition fixed to true.
        return addAutoUpgradeStageIf(true, stage);
    }

    /**
     * Add an AutoUpgDefinition: instance to the current additive definition if the specified
     * condition is true for the given method and the stage.
     *
     * @param condition     If true, add the instance to the definition
     *                      Note: This is a boolean argument so the caller may use any evaluation criteria
     * @param stage         The stage to create the AutoUpgStage instance
     * @return a job builder object that is one step further along to defining the job definition.
     */
    public JobBuilder addAutoUpgradeStageIf(boolean condition, Stage stage) {
        // When the condition is false the stage is left out, and the builder is still returned so
        // chained calls continue.
        return super.addJobStageIf(condition, stage);
    }

    @Override
    public AutoUpgDefinition create() {
        // Uses the stage list and logger the base class has accumulated; stages added after this
        // call are not in the returned definition.
        return new AutoUpgDefinition(stages, logger);
    }
}
