package oracle.commonx.console.cmds.status.container;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;

import oracle.commons.boot.ContextMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.Directory;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.cmds.Automatic;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;

/**
 * This class is in charge to provide a job container information. It contains, configuration data, container details,
 * log file path details, a set of tasks affects the container progress. 
 * 
 * @param <CONFIG> extends {@link CommonConfig} is the object that holds the user-defined configuration parameters.
 * @param <STAGE> extends {@link Enum} with {@link StageMethods}is the object that encapsulates the implementation
 * of the enumerations.
 * @param <CONTEXT> extends {@link Enum} is the object that holds the context parameter information of a given job.
 * @param <JOB> extends {@link CommonJob} is the object that holds job data.
 */
public abstract class JobContainer<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> implements IReport {

    // Pointer to the job
    protected final JOB job;
    // Pointer to the user-friendly configurations.
    protected final CONFIG config;
    // Pointer to the container name that should be reported in this page.
    protected final String conName;
    // Reference to the logger of this class.
    protected final UpgLogger logger;
    // Pointer to the DBI util class.
    private final IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils;
    // Pointer to the internationalization framework.
    private final Language lang = Language.getInstance();
    // Reference to the container string builder, where the report is stored.
    private final StringBuilder sb = new StringBuilder();
    
    /**
     * Constructs a {@link JobContainer} object.
     * @param config user-friendly configuration parameters.
     * @param job job to be reported.
     * @param dbiUtils pointer to dbiUtil class.
     * @param conName container name.
     * @param logger logger interface.
     */
    public JobContainer(CONFIG config, JOB job, IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils, String conName, UpgLogger logger) {
        this.config = config;
        this.job = job;
        this.dbiUtils = dbiUtils;
        this.conName = conName.trim();
        this.logger = logger;
    }
    
    /**
     * The class that inherits this abstract class must provide the specification of the path
     * to the job directory.
     * @return path object of the job directory.
     */
    protected abstract Path getJobDirectoryPath();
    
    /**
     * The class that inherits this abstract class must provide the specification of the task report,
     * that is related to a given context.
     * @param context context defining the status of the container.
     * @return pointer to the report object.
     */
    protected abstract IReport getReport(CONTEXT context);
    
    /**
     * Implement of this abstract method should return the container names. It is used to validate
     * the the given container name is matching one of them.
     * @return pointer to the container names.
     */
    protected abstract List<String> getContainerNames();
    
    /**
     * Appends the container details.
     */
    private void assembleDetails() {
      try {
          String elapsed = "";
          List<?> runningJobs = JobsReporter.reporter.getRunningJobs();
          if(runningJobs.contains(job)) {
              long minutes = job.getStartTime().until(LocalDateTime.now(), ChronoUnit.MINUTES);
              elapsed = minutes+" min";
          }
          sb.append(lang.txt("CSJC_M1", config.getSid(), elapsed,job.getStage().name(),conName));
      } catch (Exception e) {
          logger.warn(e.getMessage(), e);
      }
    }
  
    /**
     * Appends the log file that belong to the container.
     */
    private void assembleLogFiles() {
      Path stageLogs = getJobDirectoryPath();
      sb.append(Constants.NEW_LINE)
        .append(Constants.NEW_LINE)
        .append(lang.txt("CSJC_M2", config.getPath(Directory.JOB_DIRECTORY), stageLogs))
        .append(Constants.NEW_LINE);
    }
    
    /**
     * Assigns the task report instance to the specification class
     * which is responsible for report implementation.
     */
    private void assembleTasks() {
      sb.append(Constants.NEW_LINE);
      sb.append(lang.txt("CSJC_M3")).append(Constants.NEW_LINE);
      Optional<CONTEXT> opc = dbiUtils.opcFxContextValue(() -> job.getFromDB(this.conName,ContextMapper.getCommonContext(ContextMapper.CommonContext.container_stage)));
      if(!opc.isPresent()) {
          sb.append(Constants.NEW_LINE).append(lang.txt("CSJS_M7", job.getStage()));
          return;
      }
      sb.append(getReport(opc.get()).report());
    }
    
    
    /**
     * In general, the responsibility of this method is to stop any automatic
     * shell that was ready to be enter.
     */
    private void stopAutomatic() {
        if (Automatic.getInstance().isActive()) {
            Automatic.getInstance().setStatusReady(false);
            Automatic.getInstance().stopNow();
        }
    }

    
    /**
     * Uses the information provided from the constructor of this class to build the job
     * container report.
     */
    @Override
    public String report() {
        boolean validDBName = getContainerNames().stream().anyMatch(conName -> conName.equals(this.conName));
        if(!validDBName) {
            stopAutomatic();
            return lang.txt("CSJS_M9", conName, job.getJobId());
        }
        assembleDetails();
        assembleLogFiles();
        assembleTasks();
        return sb.toString();
    }

    
}
