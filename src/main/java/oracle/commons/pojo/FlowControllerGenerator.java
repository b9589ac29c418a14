package oracle.commons.pojo;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.jobManager.JobFlowController;

/**
 * Should contain the last values to be transmitted to FlowController
 *
 * @param <CONFIG>
 * @param <JOB>
 */
public interface FlowControllerGenerator<CONFIG extends CommonConfig, JOB extends CommonJob<?, ?, JOB>> {

  /**
   * Get the processing job controller
   *
   * @param jobId    job identifier
   * @param logger   to be used by controller
   * @param cmd      current command object to be reused
   */
  JobFlowController<CONFIG, JOB> getController(int jobId, UpgLogger logger, Cmd cmd);
}
