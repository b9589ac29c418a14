/*
 * Builds a two-step job definition: the PRECHECKS stage, then a dispatcher step that stores the
 * job's context.
 */
package oracle.upgrade.autoupgrade.dispatcher.v2.jobs;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.JobDefinitionCreator;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobBuilder;
import oracle.upgrade.autoupgrade.utils.schema.ContextStorage;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class Analyze extends JobDefinitionCreator {
  public Analyze(
      UpgradeConfig uc,
      UpgradeJob job,
      UpgLogger logger) {
    super(uc, job, logger);
  }

  @Override
  public AutoUpgDefinition getDefinition() {
    // The storage is created for this job and configuration. Only its storeContext method
    // reference goes to the builder, so the context is saved when that step runs after PRECHECKS,
    // not here.
    ContextStorage<ContextValues> contextStorage = new ContextStorage<>(job, uc, this.logger);
    return new JobBuilder(this, logger)
        .addAutoUpgradeStage(Stage.PRECHECKS)
        .addDispatcherMethod(contextStorage::storeContext, true)
        .create();
  }
}
