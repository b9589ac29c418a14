package oracle.commons.examiner;

import java.util.Map;
import java.util.logging.LogRecord;

import oracle.commons.dispatcher.JobStage;
import oracle.commons.pojo.CommonJob;

/**
 * An examiner who will do nothing. 
 * It will create no logs on the file system or anywhere.
 *
 */
public class BoringExaminer extends Examiner {

	/**
	 * Do nothing.
	 *
	 * @param buildInfo
	 *            the build info
	 */
	@Override
	public void addBuildInfo(final Map<String, String> buildInfo) {
	    //do nothing
	}

	/**
	 * Do nothing.
	 *
	 * @param cmdLine
	 *            the cmd line
	 */
	@Override
	public void addCommandLine(final String cmdLine) {
	    //do nothing
	}

	/**
	 * Do nothing.
	 *
	 * @param configFileContent
	 *            the config file content
	 */
	@Override
	public void addConfigFile(final String configFileContent) {
	    //do nothing
	}

	/**
	 * Do nothing.
	 */
	@Override
	public void configSuccess() {
	    //do nothing
	}

	/**
	 * Do nothing.
	 *
	 * @param t
	 *            the throwable object
	 */
	@Override
	public void configException(final Throwable t) {
	    //do nothing
	}

	/**
	 * Do nothing.
	 *
	 * @param job
	 *            the job
	 */
	@Override
	public void jobSuccess(final CommonJob<?, ?, ?> job) {
	    //do nothing
	}

	/**
	 * Do nothing.
	 *
	 * @param job
	 *            the job
	 * @param t
	 *            the throwable object
	 */
	@Override
	public void jobException(final CommonJob<?, ?, ?> job, final Throwable t) {
	    //do nothing
	}

	/**
	 * Do nothing.
	 *
	 * @param record
	 *            the record
	 */
	@Override
	public void addLogRecord(final LogRecord record) {
	    //do nothing
	}

	/**
	 * Do nothing.
	 *
	 * @param job
	 *            the job
	 * @param stage
	 *            the stage
	 */
	@Override
	public void addStage(final CommonJob<?, ?, ?> job, final JobStage<?, ?, ?, ?> stage) {
	    //do nothing
	}

	/**
	 * Do nothing.
	 *
	 * @param job
	 *            the job
	 * @param stage
	 *            the stage
	 */
	@Override
	public void addStageSuccess(final CommonJob<?, ?, ?> job, final JobStage<?, ?, ?, ?> stage) {
	    //do nothing
	}

	/**
	 * Do nothing.
	 *
	 * @param job
	 *            the job
	 * @param stage
	 *            the stage
	 * @param t
	 *            the throwable object
	 */
	@Override
	public void addStageFailure(final CommonJob<?, ?, ?> job, final JobStage<?, ?, ?, ?> stage, final Throwable t) {
	    //do nothing
	}

	/**
	 * Do nothing.
	 */
	@Override
	public synchronized void writeJson() {
	    //do nothing
	}

	/**
	 * Implementation that does nothing.
	 *
	 */
	@Override
	public void forResume() {
		//do nothing.
	}

	/**
	 * And again, this one does dummy things.
	 *
	 * @param globalLogsDir
	 *            the global logs dir
	 */
	@Override
	public void setGlobalLogsDir(final String globalLogsDir) {
		//you guessed right. Nothing is done.
	}

}
