/*
 * Builds a job definition of just POSTCHECKS followed by POSTFIXUPS, with no upgrade or restart
 * before them.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.jobs;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.JobDefinitionCreator;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class PostUpgrade extends JobDefinitionCreator {
  public PostUpgrade(UpgradeConfig uc, UpgradeJob job, UpgLogger logger) {
    super(uc, job, logger);
  }

  @Override
  public AutoUpgDefinition getDefinition() {
    // POSTUPGRADE and SYSUPDATES, which follow these two stages in the deploy jobs, are not part
    // of this job.
    return new JobBuilder(this, logger)
        .addAutoUpgradeStage(Stage.POSTCHECKS)
        .addAutoUpgradeStage(Stage.POSTFIXUPS)
        .create();
  }
}
