/*
 * Builds a job definition made of the single CREATEORACLEHOME stage, with no dispatcher steps
 * around it.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.jobs;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.JobDefinitionCreator;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class CreateOracleHome extends JobDefinitionCreator {
    public CreateOracleHome(UpgradeConfig uc, UpgradeJob job, UpgLogger logger) {
        super(uc, job, logger);
    }

    @Override
    public AutoUpgDefinition getDefinition() {
        // No Windows service step, restoration point or checks are added here. NormalDeploy adds
        // this same stage only when uc.isCreateOracleHome() is true.
        return new JobBuilder(this, logger)
                .addAutoUpgradeStage(Stage.CREATEORACLEHOME)
                .create();
    }
}
