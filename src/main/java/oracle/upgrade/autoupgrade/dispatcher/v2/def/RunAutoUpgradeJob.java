/*
 * Runs an upgrade job's staged definition through the shared dispatcher runner and cleans up when
 * the job is killed. Running just calls runJob. On a kill, the stage the job is in and whether a
 * drain action ran earlier in this definition decide which drain cleanup runs before or after the
 * running stage is stopped.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.def;

import java.util.Optional;

import oracle.commons.dispatcher.JobStageValidation;
import oracle.commons.dispatcher.RunJobDefinition;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecuteDrain;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class RunAutoUpgradeJob extends RunJobDefinition<Stage, ContextValues, UpgradeJob, CommonException,AutoUpgAction, JobStageValidation,AutoUpgStage, AutoUpgDefinition> implements StandardDispatcher {

    public RunAutoUpgradeJob(UpgradeJob context, AutoUpgDefinition jobDefinition, UpgLogger logger) {
        super(context, jobDefinition, logger,ContextValues.dispatcher_stage);
    }

    @Override
    public void executeDispatcher() throws CommonException {
        this.runJob();
    }

    /**
     * Clean up when the job is killed
     * @throws AutoUpgException if the clean up does not work correctly
     */
    @Override
    public void killCtx() throws AutoUpgException {
        Stage stage = this.getJob().getStage();

        Optional<ExecuteDrain> drain = ((AutoUpgDefinition) getJobDefinition()).getPreviousExecutionOfAction(ExecuteDrain.class);

        // When a drain ran and the job is outside DBUPGRADE, Windows services are reinstated
        // before the stage is stopped.
        if (drain.isPresent() && stage != Stage.DBUPGRADE) {
            try {
                drain.get().reinstateWindowsServices();
            } catch (CommonException e) {
                // The CommonException is converted so the method keeps its declared
                // AutoUpgException.
                throw AutoUpgException.convertToUpgrade(e);
            }
        }

        super.stopNow();

        // In DBUPGRADE, the upgrade service is deleted only after stopNow has stopped the running
        // stage.
        if (drain.isPresent() && stage == Stage.DBUPGRADE) {
            try {
                drain.get().deleteUpgService();
            } catch (CommonException e) {
                throw AutoUpgException.convertToUpgrade(e);
            }
        }
    }


}
