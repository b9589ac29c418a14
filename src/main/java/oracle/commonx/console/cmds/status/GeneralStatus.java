package oracle.commonx.console.cmds.status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.commons.config.CommonSettings;
import oracle.commons.context.Constants;
import oracle.commons.dispatcher.JobDefinitionWithStages;
import oracle.commons.dispatcher.JobStageWithSkip;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.console.cmds.status.IReport;
import oracle.upgrade.autoupgrade.utils.ux.Record;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;

/**
 * The <code>GeneralStatus</code> class is in charge to assemble the status to illustrate the autoupgrade
 * progress. It contains configuration and job info.
 * 
 * @param <JOB> extends {@link CommonJob} that holds the common information of the job.
 * @param <CONFIG> extends {@link CommonConfig} that holds user-friendly configuration data.
 * @param <S> extends {@link JobStageWithSkip} that holds definitions of stages.
 */
public abstract class GeneralStatus<CONFIG extends CommonConfig, JOB extends CommonJob<?, ?, JOB>, S extends JobStageWithSkip<?, ?, ?, ?>> implements IReport { 

    // Reference of the executing jobs.
    protected final JobsReporter<?, ?, JOB> jobsReporter;
    // All submitted jobs.
    private final Map<Integer, JOB> jobsTable;
    // Reference of the configurations.
    private final CommonSettings<CONFIG, ?, JOB> settings;
    // Reference of the logger.
    protected final UpgLogger logger;
    // Default language.
    protected final Language lang = Language.getInstance();

    /**
     * Constructs a {@link GeneralStatus} object.
     * @param jobsReporter the reporter of the jobs.
     * @param settings containing a reference to all configurations.
     * @param logger pointer to logging interface.
     */
    public GeneralStatus(JobsReporter<?, ?, JOB> jobsReporter, CommonSettings<CONFIG, ?, JOB> settings, UpgLogger logger) {
        this.jobsReporter = jobsReporter;
        this.jobsTable = jobsReporter.getJobsTable();
        this.settings = settings;
        this.logger = logger;
    }

    /**
     * This method appends the configuration description and its value
     * to the <code>general report</code> section.
     * @param sb pointer to the string builder.
     */
    private void assembleConfig(StringBuilder sb) {
        sb.append(lang.txt("CSG_M1", settings.getConfigFilePath(), settings.getGlobalLogsDir(), settings.getDepMode().userDeployMode().name()));
    }
    
    /**
     * Creates the assembled job report, and append it to the report section, where this report belongs to.
     * @param sb pointer to the string builder.
     */
    private void assembleJobsSummary(StringBuilder sb) {
        int totalDbs = jobsReporter.totalDatabases();
        int totalNonCDBs = jobsReporter.totalNonCDBDatabases();
        int totalContainers = jobsReporter.totalContainerDatabases();
        int finishedJobsSuccessfully = jobsReporter.getFinishedJobs().size();
        int finishedJobsErrorAbort = (jobsReporter.getFailedJobs().size() + jobsReporter.getAbortedJobs().size());
        int inProgressJobs = jobsReporter.getRunningJobs().size();
        sb.append(Constants.NEW_LINE).append(lang.txt("CSG_M2", totalDbs, totalNonCDBs, totalContainers, 
                finishedJobsSuccessfully, finishedJobsErrorAbort, inProgressJobs));
    }

    /**
     * Creates the assembled job progress, and append it to the progress section, where this report belongs to.
     * @param sb pointer to the string builder.
     */
    private void assembleProgress(StringBuilder sb) {
        // Prepare a list of records to be convert it to a table for proper representation.
        List<Record<Integer,String>> progresses = new ArrayList<>();
        for(Map.Entry<Integer, JOB> entry : jobsTable.entrySet()) {
            // Convert the progress of the running jobs to a percentage
            int progress = jobProgressToPercentage(entry.getValue());
            // Create a progress bar from the given percentage.
            String value = StatusUtils.createBar(progress); 
            // Add the created bar to the progresses list, and associate it with the job id.
            progresses.add(Record.newInstance(entry.getKey(),value));
        }
        
        // Create a commonx table builder.
        TableBuilder<Record<Integer,String>> tableBuilder = new TableBuilder<>();
        tableBuilder.addColumn(lang.txt("CSG_M3"), Record::key);
        tableBuilder.addColumn(lang.txt("CSG_M4"), Record::value);
        
        // Format the table.
        String table = StatusUtils.formatTable( tableBuilder.createString(progresses), logger);
        sb.append(Constants.NEW_LINE).append(Constants.NEW_LINE).append(lang.txt("CSG_M4")).append(Constants.NEW_LINE).append(table);
    }

    /**
     * converts the progress of the running job to a percentage format. If the progress cannot be resolved
     * the result will be zero.
     * @param job hold information of the currently running job.
     * @return the percentage of the running job.
     */
    private int jobProgressToPercentage(JOB job) {
        try {
            List<JOB> finishedJobs = jobsReporter.getFinishedJobs();
            if(finishedJobs.contains(job)) {
                return 100;
            }
            Optional<? extends JobDefinitionWithStages<?,?,?, ?, S> > opcDefinition = getJobDefinition(job);
            if(!opcDefinition.isPresent()) {
                logger.info(lang.entxt("CSG_M6", job.getJobId(), job.getStage().name()));
                return 0;
            }
            JobDefinitionWithStages<?,?,?, ?, S> jobDefinition = opcDefinition.get();
            List<S> stageList = jobDefinition.getJobStages();
            Optional<S> opcCurrentStage = jobDefinition.getCurrentStage();
            if(!opcCurrentStage.isPresent()) {
                logger.info(lang.entxt("CSG_M7", job.getJobId(), job.getStage().name()));
                return 0;
            }
            
            S currentStage = opcCurrentStage.get();                
            // Percentage calculation.
            double currentStageId = 0;
            if (stageList.indexOf(currentStage) == 0) {
                currentStageId = (stageList.indexOf(currentStage) + 1);
            } else {
                currentStageId = stageList.indexOf(currentStage);
            }
            
            double totalStages = (double) stageList.size();
            double reason = (currentStageId/totalStages);
            double percentage = reason * 100;
            int finalD = (int) Math.round(percentage);
            return finalD;
        } catch(Exception e) {
            logger.warn(e.getMessage(), e);
            return 0;
        }
    }
    
    /**
     * The class that inherits this interface, should provide the specification of the job definition.
     * @param job hold the information of the job.
     * @return pointer to the job-definition related to the given job.
     */
    protected abstract Optional<? extends JobDefinitionWithStages<?, ?, ?, ?, S> > getJobDefinition(JOB job);

    /**
     * Resembles the information needed for the report. It appends the configurations values, jobs summary, and
     * jobs progression.
     * @return string representation of the assembled information.
     */
    @Override
    public String report() {
        StringBuilder sb = new StringBuilder();
        assembleConfig(sb);
        assembleJobsSummary(sb);
        assembleProgress(sb);
        return sb.toString();
    }

}
