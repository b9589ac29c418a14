/*
 * Builds a job definition holding only the PDBSUPG stage, with no pre-upgrade or post-upgrade
 * stages around it.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.jobs;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.JobDefinitionCreator;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class DistributedUpgrade extends JobDefinitionCreator {
  public DistributedUpgrade(
      UpgradeConfig uc,
      UpgradeJob job,
      UpgLogger logger) {
    super(uc, job, logger);
  }

  @Override
  public AutoUpgDefinition getDefinition() {
    // ProactiveFxDeploy adds this same stage as its final step; here it is the whole job.
    return new JobBuilder(this, logger)
        .addAutoUpgradeStage(Stage.PDBSUPG)
        .create();
  }
}
