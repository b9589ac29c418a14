/*
 * Renders the job table as a plain-text report. updateReport writes a banner with the utility
 * name, the current date and the OS name, then appends the per-job blocks from genTable. It logs
 * the whole text at info level and overwrites the report file with it.
 */
package oracle.upgrade.autoupgrade.utils.reports;

import java.nio.file.Path;
import java.util.Date;
import java.util.Map;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.Settings;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.logger.UpgLogger;

public class TextStateReporter<JOB extends CommonJob<?, ?, JOB>> extends StateReporter<JOB> {

	public TextStateReporter(final Path textFile, final Map<Integer, JOB> jobsTable, final UpgLogger logger) {
		super(textFile, jobsTable, logger);
	}

	@Override
	public void updateReport() {
		this.logger.info("in update report" + this.report);
		final StringBuilder txtContent = new StringBuilder();
		txtContent.append("==========================================").append(Constants.NEW_LINE);
		txtContent.append("          Current ").append(BootSettings.utilityName.get()).append(" Status")
				.append(Constants.NEW_LINE);
		txtContent.append("==========================================").append(Constants.NEW_LINE);
		txtContent.append("[Date]             ").append(new Date()).append(Constants.NEW_LINE);
		txtContent.append("[Operating System] ").append(System.getProperty("os.name")).append(Constants.NEW_LINE);
		txtContent.append(this.genTable());
		// The full report is logged as well as written, so its text also appears in the log.
		this.logger.info(txtContent.toString());
		this.sendToFile(txtContent.toString());
	}

	@Override
	protected String genTable() {
		final StringBuilder txtContent = new StringBuilder();
		// The job count heads the list, followed by one block per job in the map's key order.
		txtContent.append("[Number of Jobs]   ").append(this.jobsTable.size()).append(Constants.NEW_LINE);

		for (final Integer key : this.jobsTable.keySet()) {
			final int jobId = key;
			final JOB job = this.jobsTable.get(jobId);
			// Error details win when non-null and non-empty; otherwise the general details are
			// shown, so a job whose error details are "" falls back to its normal details.
			String details = job.getErrorDetails();
			if ((details == null) || details.equals("")) {
				details = job.getDetails();
			}
			// The DB Name line uses the unique name of the configuration matched to the job's
			// Oracle SID.
			final CommonConfig config = Settings.getInstance().findConfigFromSID(job.getOracleSid());
			txtContent.append("==========================================").append(Constants.NEW_LINE);
			txtContent.append("[Job ID]     ").append(jobId).append(Constants.NEW_LINE);
			txtContent.append("==========================================").append(Constants.NEW_LINE);
			txtContent.append("[DB Name]    ").append(config.getDbUniqueName()).append(Constants.NEW_LINE);
			txtContent.append("[Stage]      ").append(job.getStageName()).append(Constants.NEW_LINE);
			txtContent.append("[Operation]  ").append(job.getOperationName()).append(Constants.NEW_LINE);
			txtContent.append("[Status]     ").append(job.getStatusName()).append(Constants.NEW_LINE);
			txtContent.append("[Details]    ").append(details).append(Constants.NEW_LINE);
			txtContent.append("------------------------------------------").append(Constants.NEW_LINE);
		}
		return txtContent.toString();
	}

}
