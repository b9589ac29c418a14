/*
 * Builds the fixups job through PatchJobBuilder, adding PRECHECKS before PREFIXUPS so the stages
 * run in that order.
 */
package oracle.patch.dispatcher.jobs;

import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.def.PatchJobCreator;
import oracle.patch.dispatcher.def.PatchJobDefinition;
import oracle.patch.dispatcher.helper.PatchJobBuilder;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;

/**
 * Job that only runs the prechecks and prefixups stages.
 */
public class PatchFixups extends PatchJobCreator {

  public PatchFixups(PatchJob job, PatchConfig config, UpgLogger logger) {
    super(job, config, logger);
  }

  @Override
  public PatchJobDefinition getDefinition() {
    // Both stages are unconditional; config is passed to the base creator but is not read here.
    return new PatchJobBuilder(this,this.logger)
        .addJobStage(PatchStage.PRECHECKS)
        .addJobStage(PatchStage.PREFIXUPS)
        .create();
  }

}
