package oracle.commons.examiner;

import java.util.Map;
import java.util.logging.LogRecord;

import oracle.commons.boot.BootSettings;
import oracle.commons.dispatcher.JobStage;
import oracle.commons.pojo.CommonJob;

/**
 * Examiners will examine the job plans and write JSON output.<br>
 * <br>
 * To use one: <br>
 * a) implement the abstract class with the actions you  need. <br>
 * b) pass the examiner to BootSettings, from where {@link #getExaminer()} reads it. <br>
 */
public abstract class Examiner {

    /**
     * Gets the examiner.
     *
     * @return the examiner
     */
    public static Examiner getExaminer() {
		return BootSettings.getOptions().getExaminer();
	}
	
    /**
     * Adds the build info.
     *
     * @param buildInfo the build info
     */
    public abstract void addBuildInfo(Map<String, String> buildInfo);
	
	/**
	 * Sets the commands.
	 *
	 * @param cmdLine the cmd line
	 */
	public abstract void addCommandLine(String cmdLine);

	/**
	 * Sets the config file content.
	 *
	 * @param configFileContent the config file content
	 */
	public abstract void addConfigFile(String configFileContent);

	/**
	 * Note that the configuration was fully initialized without errors.
	 */
	public abstract void configSuccess();

	/**
	 * Note that the configuration failed.
	 *
	 * @param t the throwable object
	 */
	public abstract void configException(Throwable t);

	/**
	 * Note the job/plan as success.
	 *
	 * @param job the job
	 */
	public abstract void jobSuccess(CommonJob<?, ?, ?> job);

	/**
	 * Note the job as failed.
	 *
	 * @param job the job
	 * @param t the throwable object
	 */
	public abstract void jobException(CommonJob<?, ?, ?> job, Throwable t);

	/**
	 * Adds a log record.
	 *
	 * @param record the record
	 */
	public abstract void addLogRecord(LogRecord record);
		
	/**
	 * Add/note a stage of the job that was performed by the job.
	 *
	 * @param job the job
	 * @param stage the stage
	 */
	public abstract void addStage(CommonJob<?, ?, ?> job, JobStage<?, ?, ?, ?> stage);
	
	/**
	 * Adds the stage success.
	 *
	 * @param job the job
	 * @param stage the stage
	 */
	public abstract void addStageSuccess(CommonJob<?, ?, ?> job, JobStage<?, ?, ?, ?> stage);
		
	/**
	 * Adds the stage failure.
	 *
	 * @param job the job
	 * @param stage the stage
	 * @param t the throwable object
	 */
	public abstract void addStageFailure(CommonJob<?, ?, ?> job, JobStage<?, ?, ?, ?> stage, Throwable t);
	
	/**
	 * Write the collected values to the Json.
	 */
	public abstract void writeJson();

	/**
	 * Note that the run is a resume.
	 */
	public abstract void forResume();

	/**
	 * Sets the global logs dir.
	 *
	 * @param logsdir the new global logs dir
	 */
	public abstract void setGlobalLogsDir(String logsdir);

}
