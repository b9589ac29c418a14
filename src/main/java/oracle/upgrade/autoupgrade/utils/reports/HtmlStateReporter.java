/*
 * Renders the job table as an HTML dashboard and writes it to the report file. updateReport loads
 * the dashboard template and fills its placeholders with the title, date, heading, OS name, the
 * table from genTable and the current year. It then hands the page to sendToFile, which replaces
 * the file's content.
 */
package oracle.upgrade.autoupgrade.utils.reports;

import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oracle.commons.boot.BootSettings;
import oracle.commons.config.Settings;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commonx.io.ResourceFinder;
import oracle.commonx.logger.UpgLogger;

public class HtmlStateReporter<JOB extends CommonJob<?, ?, JOB>> extends StateReporter<JOB> {

	/**
	 * Read once when the reporter is built, so later changes to the setting do not alter the
	 * title.
	 */
	private final String utilityName = BootSettings.utilityName.get();
	public HtmlStateReporter(final Path targetFile, final Map<Integer, JOB> jobsTable, final UpgLogger logger) {
		super(targetFile, jobsTable, logger);
	}

	@Override
	public void updateReport() {
		final String layout = new ResourceFinder("templates/dashboard.html").getResourceAsText();
		final HashMap<String, String> map = new HashMap<>();
		map.put("title", new StringBuilder().append(this.utilityName).append(" ").append(" Tool").toString());
		map.put("date", new Date().toString());
		map.put("h1Title", this.lang.txt("HTML_CURRENT_STATUS"));
		map.put("OS", System.getProperty("os.name"));
		map.put("menu", "Menu");
		map.put("content", this.genTable());
		map.put("copyrightYear", String.valueOf(Utilities.getCurrentYear()));
		final String result = this.mergeTags(layout, map);
		this.sendToFile(result);
	}

	/**
	 * Replaces every occurrence of each "{{key}}" with its value; placeholders with no key in the
	 * map are left as they are, e.g. "{{date}}" becomes the date text while an unknown "{{x}}"
	 * stays.
	 */
	private String mergeTags(final String source, final HashMap<String, String> map) {
		String result = source;
		for (final String tag : map.keySet()) {
			result = result.replace("{{" + tag + "}}", map.get(tag));
		}
		return result;
	}

	@Override
	protected String genTable() {
		final StringBuilder sb = new StringBuilder();
		sb.append("<table class=\"GeneratedTable\"><thead><tr>");
		sb.append("<th>").append("jobId").append("</th>");
		sb.append("<th>").append("DbName").append("</th>");
		sb.append("<th>").append("Stage").append("</th>");
		sb.append("<th>").append("Operation").append("</th>");
		sb.append("<th>").append("Status").append("</th>");
		sb.append("<th>").append("Details").append("</th>");
		sb.append("</tr></thead><tbody>");
		// One row per job in the map's key order; details prefer the error details and fall back
		// to the general details when those are null or empty, and sit in a pre element so their
		// line breaks show.
		for (final Integer key : this.jobsTable.keySet()) {
			final int jobId = key;
			final JOB job = this.jobsTable.get(jobId);
			String details = job.getErrorDetails();
			if ((details == null) || details.equals("")) {
				details = job.getDetails();
			}
			// The DbName column comes from the configuration matched to the job's Oracle SID.
			final CommonConfig config = Settings.getInstance().findConfigFromSID(job.getOracleSid());
			sb.append("<tr>");
			sb.append("<td>").append(jobId).append("</td>");
			sb.append("<td>").append(config.getDbUniqueName()).append("</td>");
			sb.append("<td>").append(job.getStageName()).append("</td>");
			sb.append("<td>").append(job.getOperationName()).append("</td>");
			sb.append("<td>").append(job.getStatusName()).append("</td>");
			sb.append("<td>").append("<pre>").append(details).append("</pre>").append("</td>");
			sb.append("</tr>");
		}
		sb.append("</tbody></table>");
		return sb.toString();
	}
}
