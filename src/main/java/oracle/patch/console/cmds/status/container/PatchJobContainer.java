package oracle.patch.console.cmds.status.container;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import oracle.commonx.console.cmds.status.container.JobContainer;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.patch.config.PatchConfig;
import oracle.patch.dbinspector.PatchDBIUtil;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchDirectory;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;
import oracle.upgrade.autoupgrade.console.cmds.status.container.ChecksReport;
import oracle.upgrade.autoupgrade.console.cmds.status.container.FixUpsReport;
import oracle.upgrade.autoupgrade.console.cmds.status.container.GenericReport;

/**
 * Constructs the representation of a Container and the report. PatchJobContainer provides the
 * functionality for parsing the job and the progress file for a given container.
 *
 * @see IReport
 *
 */
public final class PatchJobContainer
    extends JobContainer<PatchConfig, PatchStage, PatchContext, PatchJob> {

  /**
   * Constructor for the Container
   *
   * @param cfg Configuration object that contains upgrade configuration parameters
   * @param job Job Object that represent the job
   * @param conName container name
   * @param logger Logger object for logging messages
   */
  public PatchJobContainer(PatchConfig cfg, PatchJob job, String conName, UpgLogger logger) {
    super(cfg, job, new PatchDBIUtil(job, cfg, logger), conName, logger);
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

  @Override
  protected IReport getReport(PatchContext contextValue) {
    IReport report;
    switch (contextValue) {
      case progress_postchecks:
      case progress_prechecks:
        report = new ChecksReport<>(conName, job, contextValue, logger);
        break;
      case progress_prefixups:
      case progress_postfixups:
        report = new FixUpsReport<>(conName, job, contextValue, logger);
        break;
      case progress_grp:
      case progress_preactions:
        report = new GenericReport<>(conName, job, contextValue, logger);
        break;
      default:
        throw new IllegalArgumentException(contextValue.name());
    }
    return report;
  }

  /**
   * Returns list of container names from the Patch Config
   *
   * @return List of the container names
   */
  @Override
  protected List<String> getContainerNames() {
    return config.getContainerList().stream().map(Container::getName).collect(Collectors.toList());
  }
}
