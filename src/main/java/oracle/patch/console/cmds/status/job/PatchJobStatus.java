package oracle.patch.console.cmds.status.job;

import java.nio.file.Path;
import java.util.Optional;

import oracle.commons.dispatcher.JobDefinitionWithStages;
import oracle.commons.pojo.IDbiUtils;
import oracle.commonx.console.cmds.status.job.JobStatus;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.boot.AutoPatchMain;
import oracle.patch.config.PatchConfig;
import oracle.patch.dbinspector.PatchDBIUtil;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchDirectory;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;
import oracle.upgrade.autoupgrade.console.cmds.status.job.StageProgressReport;

/**
 * Returns status report of the current job.
 *
 * @see IReport
 *
 */
public class PatchJobStatus extends JobStatus<PatchConfig, PatchStage, PatchContext, PatchJob> {
  /**
   * Creates an object of JobStatus.
   *
   * @param cfg Configuration object that contains upgrade configuration parameters
   * @param job Job object that represent the job
   * @param logger Logger object for logging messages
   */
  public PatchJobStatus(PatchConfig cfg, PatchJob job, UpgLogger logger) {
    super(cfg, job, PatchStage.DISPATCH, PatchContext.all_hosts_meta_info, logger);
  }

  /**
   * Returns path of the current job directory
   *
   * @return Path of the current job directory
   */
  @Override
  protected Path getJobDirectoryPath() {
    try {
      return config.getPath(job.getStage().getDirectory());
    } catch (IllegalArgumentException ex) {
      return config.getPath(PatchDirectory.JOB_DIRECTORY);
    }
  }

  /** {@inheritDoc} */
  @Override
  protected Optional<JobDefinitionWithStages<?, ?, ?, PatchStage, ?>> getJobDef() {
    PatchJob patchJob = this.job;
    return Optional.ofNullable(AutoPatchMain.getInstance().jobDefinitions.get(patchJob));
  }

  /**
   * Generates the report of the job entire current stage progress.
   *
   * @see IDbiUtils
   * @see IReport
   */
  @Override
  protected void assembleStageProgress() {
    IDbiUtils<?, PatchStage, PatchContext, ?> dbiUtils = new PatchDBIUtil(job, config, logger);
    IReport stageProgress = new StageProgressReport<>(config, job, dbiUtils, logger);
    this.sb.append(stageProgress.report());
  }
}
