/*
 * Builds a job definition with four steps: clear the stored successful_fixups context value, run
 * PRECHECKS and PREFIXUPS, then store the job's context again.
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

public class Fixups extends JobDefinitionCreator {
  public Fixups(UpgradeConfig uc, UpgradeJob job, UpgLogger logger) {
    super(uc, job, logger);
  }

  @Override
  public AutoUpgDefinition getDefinition() {
    // Created before the builder chain so its storeContext reference can be bound as the last
    // step.
    ContextStorage<ContextValues> contextStorage = new ContextStorage<>(job, uc, this.logger);
    // The removal is added first, so successful_fixups is cleared before PRECHECKS and PREFIXUPS
    // run and before storeContext saves the context.
    return new JobBuilder(this, logger)
        .addDispatcherMethod(() -> dispatcherAction.removeJobContext(ContextValues.successful_fixups), true)
        .addAutoUpgradeStage(Stage.PRECHECKS)
        .addAutoUpgradeStage(Stage.PREFIXUPS)
        .addDispatcherMethod(contextStorage::storeContext, true)
        .create();
  }
}
