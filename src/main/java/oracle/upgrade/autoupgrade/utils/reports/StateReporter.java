/*
 * Base for job status reports: it holds the live job map, the target path, the logger and the
 * message catalog, and leaves building the content to updateReport and genTable in subclasses. The
 * map is kept by reference, so each report shows the jobs as they stand when it is generated.
 */
package oracle.upgrade.autoupgrade.utils.reports;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import oracle.commons.boot.BootSettings;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

public abstract class StateReporter<JOB extends CommonJob<?, ?, JOB>> {

	final Map<Integer, JOB> jobsTable;
	final Path report;
	final Language lang = Language.getInstance();
	final UpgLogger logger;

	public StateReporter(final Path report, final Map<Integer, JOB> jobsTable, final UpgLogger logger) {
		this.report = report;
		this.jobsTable = jobsTable;
		this.logger = logger;
	}

	public abstract void updateReport();

	/**
	 * Overwrites the report file rather than appending; write and close failures are only logged
	 * as warnings, so callers never see an IOException.
	 */
	void sendToFile(final String content) {
		BufferedWriter bw = null;
		FileWriter fw = null;

		try {
			fw = new FileWriter(this.report.toAbsolutePath().toString());
			bw = new BufferedWriter(fw);
			bw.write(content);
		} catch (final IOException e) {
			this.logger.warn(this.lang.entxt("HTML_REP_WRITE", this.report, BootSettings.utilityName.get()), e);
		} finally {
			try {
				if (bw != null) {
					bw.close();
				}
				if (fw != null) {
					fw.close();
				}

			} catch (final IOException ex) {
				this.logger.warnBoth(ex, "IOEXCEP_CLOSE_RESORC", this.report);
			}
		}

	}

	protected abstract String genTable();
}
