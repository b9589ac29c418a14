/*
 * Records the outcome of each stage for each database in a shared CommonStatus and saves it as
 * JSON in the status directory. It also drops per-stage .success or .failure flag files and
 * renders an HTML page and a plain-text summary. The constructor either builds a fresh status or
 * recovers one from the JSON file, and it registers a shutdown hook that regenerates the reports.
 * updateStageEnd is the main entry: it adds a status entry, sets the job number, calls writeJson
 * (which also rewrites the reports) and creates the flag files. writeHtmlStatus passes one text
 * builder down through generateJobsInfo, genStageTable and checkContainer, which append text in
 * the same order as the HTML. writeHtmlStatus also sets statusPath, which genStageTable needs for
 * relative links, so reports must be generated through writeHtmlStatus.
 */
package oracle.patch.reporting.status;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;

import oracle.commons.boot.BootSettings;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.progress.pojos.CommonModuleStatus;
import oracle.commons.utils.progress.pojos.CommonStatus;
import oracle.commonx.io.ResourceFinder;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Mark;
import oracle.patch.boot.AutoPatchMain;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettings;
import oracle.patch.dispatcher.def.PatchJobStage;
import oracle.patch.pojo.PatchDirectory;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.patch.reporting.ReportingFiles;

/**
* This is a module used to write status files
* and status reports.
*/
public class StatusManager {

	// Common status object
	private CommonStatus status;

	// Status directory
	private final Path statusDir;

	// Status file
	private final Path statusJson;

	// logger
	private final UpgLogger logger;

	// Language for translation 
	private final Language lang = Language.getInstance();

	// path of status folder
	private Path statusPath ;

	/**
	 * Template resource prefixes: base is used for the per-job fragment job.html, base1 for the
	 * page layout status.html.
	 */
	private final String base = "autopatch/templates/";
	private final String base1 = "templates/";

	// List of jobs whoes finish with one or more errors
	private final List<PatchJob> finishedWithErrorJobs = new ArrayList<> ();

	// PatchSettings instance     
	private final PatchSettings settings = PatchSettings.getInstance ();

	/**
	 * Constructor. May throw an exception
	 * if initialization was unsuccessful. 
	 *
	 */
	public StatusManager (Path statusDir) throws IOException {
		// Set Job Status type
		CommonStatus.moduleName = "stage";

		// Set Status Directory 
		this.statusDir = statusDir;

		// Set Status file  
		this.statusJson = 
			statusDir.resolve (ReportingFiles.DB_STATUS_FILE.getName ());

		// Logger
		this.logger = settings.getLogger ();

		// Create a new status on first execution
		if ( settings.isFirstExecution () ) {
			// A new status is built from settings; otherwise recover() reads the previous run's
			// JSON and falls back to a new status if reading or parsing fails.
			this.status = new CommonStatus (settings);
		}
		else {
			// Recover status
			recover ();
		}
		
		// Add shutdown hook
		Runtime.getRuntime().addShutdownHook (new Thread(new Runnable() {
			// Runs at JVM exit so the HTML and text reports show whatever status is in memory at
			// that moment, even if no further stage finishes.
			public void run() {
				writeHtmlStatus();
			}
    	}));
	}

	/**
	 * This method recovers status from status.json.
	 * In case of any error, it creates a new status
	 * object.
	 */
	public void recover () {
		// Load Language prop 
		Language lang = Language.getInstance ();

		// Read status.json
		try ( JsonReader jsonReader = 
			Json.createReader (new InputStreamReader(
				new FileInputStream(statusJson.toFile()))) ) {
			// Read json from stream
			JsonObject jsonContent = jsonReader.readObject();

			// Recover status
			this.status = new CommonStatus (jsonContent);
		} 
		catch (IOException | JsonException e) {
			// Log warn message   
			logger.warn (lang.entxt ("CAN_NOT_INITIATE_PROGRESS_OBJECTS",
				e.getMessage ()), e);
			
			// Create a new status
			if ( status == null )
				this.status = new CommonStatus (settings);

		}
	}

	/**
	 * This method updates status for a stage and a dataabse
	 *
	 * @param job              A PatchJob object
	 * @param markOptional     Mark of the finished stage, if any
	 * @param jobStage         A PatchJobStage object 
	 */
	public void updateStageEnd (PatchJob job, Optional<Mark<PatchStage>> markOptional,
		PatchJobStage jobStage) {
		
		// Check if mark exists
		if (markOptional.isPresent ()) {

			// When no mark is present, nothing is recorded, written or flagged for this stage.
			Mark<PatchStage> mark = markOptional.get ();
			// Get exception of the mark
			Optional<Throwable> exception = mark.getException ();

			// Throwable is not null
			if (exception.isPresent () && exception.get() != null) {
				// Get throwable 
				Throwable thrown = exception.get ();
				
				// Buffer holding the trace lines
				StringBuffer errMsg = new StringBuffer ();

				// The formatted trace is split on Constants.NEW_LINE and joined again with no
				// separator, so the stored trace has those line breaks removed.
				for (String ln : Utilities.formatTraceAutoPatch (exception.get ())
					.split (Constants.NEW_LINE)) {
					errMsg.append (ln);
				}

				// The empty string is passed as cause when the throwable has no cause; status code
				// 1 marks this failure, and the else branch uses 0 for success.
				String cause = thrown.getCause () != null ? 
					thrown.getCause ().getLocalizedMessage () : "";

				// Add a new status
				status.addStatus (job.getOracleSid (), mark.getStage ().name (),
					1, cause,thrown.getMessage (), "", 
					thrown.getLocalizedMessage (), true, errMsg.toString(),
					logger);
			}
			else {
				// Add a new status
				status.addStatus (job.getOracleSid (), mark.getStage ().name (),
					0, "", "", "", "", false, "", logger);
			}

			// Set job id 
			status.setJobNo (job.getOracleSid (), job.getJobId ());

			// Writes status to json file
			writeJson ();

			// Create flag files
            createStageFiles(job, jobStage);
		}
	}

	/**
	 * This method writes a json file which holds
	 * all data of the status object.
	 */
	public synchronized void writeJson () { 
		// Serialises through the status::getJson supplier. It is synchronized so that concurrent
		// stage completions do not interleave writes to the file. The reports are then rebuilt
		// from the same status.
		Utilities.writeJsonToFile (statusJson, status::getJson, logger);
		writeHtmlStatus();
	}

	/**
	 * This method creates a success or failure status file
	 * for a specific stage
	 *                                    
	 * @param job  A PatchJOb object 
	 * @param jobStatge A JobStage object
	 */
	public synchronized void createStageFiles (PatchJob job, PatchJobStage jobStatge) {
		// Get instance of Mark<PatchStage> object
		Mark<PatchStage> stageMark = job.getMark (jobStatge.getStage ())
			.orElseThrow (IllegalStateException::new);
		
		// Failure or success is known
		String extension = !stageMark.getException ().isPresent () ? 
			".success" : ".failure";
	
		// Path of status file
		Path statusFile = statusDir.resolve (
            job.getOracleSid () + 
			"_" + getStageName (jobStatge) +
            extension);

	    // Create file 
		try {
			// The extension is .success when the stage mark holds no exception, so SID ORCL with a
			// clean PRECHECKS mark gives ORCL_prechecks.success. A missing mark makes orElseThrow
			// raise IllegalStateException. If the flag already exists, createFile throws
			// FileAlreadyExistsException, an IOException, so only a warning is logged and the old
			// flag stays.
			Files.createFile (statusFile);
		} 
		catch (IOException e) {
			logger.warn ("Unable to create status file [" + statusFile + "]");			
		}
	}

	/**
	 * This method deletes two success or failure status files
	 * for a specific stage
	 *                                    
	 * @param job  A PatchJOb object 
	 * @param jobStatge A JobStage object
	 */
	public synchronized void deleteStageFiles (PatchJob job, PatchJobStage jobStatge) {
		// Get name stage name 
		String stageName = getStageName (jobStatge);

		// Path of success status file
		Path successPath = statusDir.resolve (
			job.getOracleSid () + "_" + stageName +
			".success");

		// Path of failure status file
		Path failurePath = statusDir.resolve (
			job.getOracleSid () + "_" + stageName +
			".failure"); 

		// msg holds the path currently being deleted, so the warning names whichever deletion
		// failed. deleteIfExists treats a missing file as no error. A failure on the success file
		// skips deleting the failure file.
		String msg = "";
		try { 
			// Get string path
			msg = successPath.toString ();
			// Delete first file
			Files.deleteIfExists (successPath);

			// Get string path
			msg = failurePath.toString ();
			// Delete second file
			Files.deleteIfExists (failurePath);
		}
		catch (IOException e) {
			logger.warn (lang.txt ("STATUSM_MESG1", msg), e);			
		}
	}

	/**
	 * This method return the stage name 
	 *
	 * @param  jobStage A jobStage object
	 * @return Stage name as string
	 */
	private String getStageName (PatchJobStage jobStage) {
		// Locale.ENGLISH makes lowercasing independent of the default locale, so flag names built
		// by createStageFiles and deleteStageFiles match; for example, PRECHECKS gives prechecks.
		return jobStage.getStage ().name ().toLowerCase (Locale.ENGLISH);
	}

	/**
	 * This metods return the status object.
	 * 
	 * @return Status object
	 */
	public CommonStatus getStatus () {
		// Returns the field itself, so callers work on the same object that writeJson serialises.
		return status;
	}

	/**
	 * Main method to generate output status log and html log
	 */
	public void writeHtmlStatus() {
		// No report is written without configuration entries, because each job section looks up
		// its config by SID.
		List<PatchConfig> configEntries = PatchSettings.getInstance().getConfigEntries();

		if(configEntries == null || configEntries.isEmpty()) {
			return;
		}

		logger.info(lang.entxt("START"));

		// The directory comes from the global logs dir in settings, not from the statusDir field,
		// which this local variable shadows.
		String statusDir = Paths.get(settings.getGlobalLogsDir(), PatchDirectory.STATUS_DIR.val()).toString();
        String htmlStatusFile = statusDir + Constants.FILE_SEP + "status" + ".html";
        String txtStatusFile = statusDir + Constants.FILE_SEP + "status" + ".log";

		// Stored for genStageTable, which makes report links relative to this directory.
		statusPath = Paths.get(statusDir);

		// Opening both writers truncates the files. The content is written only after the whole
		// HTML and text have been built below.
		try (BufferedWriter bw = new BufferedWriter ( new FileWriter(htmlStatusFile));
             BufferedWriter bwTxt = new BufferedWriter ( new FileWriter(txtStatusFile) )) {

			// Text Summary Report
            StringBuilder txtContent =
                new StringBuilder();
				// Header of the text report; generateJobsInfo later appends each job's section to
				// the same builder.
				txtContent.append("==========================================")
                          .append(Constants.NEW_LINE);
				txtContent.append("   " + BootSettings.utilityName.get() + " Summary Report")
                          .append(Constants.NEW_LINE);
                txtContent.append("==========================================")
                          .append(Constants.NEW_LINE);
                txtContent.append("[Date]           ")
                          .append(new Date())
                          .append(Constants.NEW_LINE);
				txtContent.append("[Number of Jobs] ")
                          .append(getStatus ().getTotalJobs ())
                          .append(Constants.NEW_LINE);
				
			// HTML Report of status
			String layout = new ResourceFinder (base1 + "status.html").getResourceAsText();

			// Keys are placeholders in status.html that CommonStatus.mergeTags fills in. The
			// upper-case keys carry translated labels and the lower-case keys carry data.
			Map<String, String> map = new HashMap<>();
			map.put("charset", System.getProperty("file.encoding"));
			map.put("language", System.getProperty("user.language"));
			map.put("DATE", lang.txt("DATE"));
			map.put("SUMMARY_PAGE", lang.txt("SUMMARY_PAGE"));
			map.put("JOB_COUNT", lang.txt("JOB_COUNT"));
			map.put("date", new Date().toString());
			map.put("jobCount", String.valueOf(getStatus ().getTotalJobs()));
			// Besides returning the HTML, generateJobsInfo appends every job's text section to
			// txtContent, so it must run before txtContent is written.
			map.put("jobsInfo", generateJobsInfo(logger, txtContent));
			map.put("copyrightYear", String.valueOf(Utilities.getCurrentYear()));

			String html = CommonStatus.mergeTags(layout, map);

			// write Html Report of status	
			bw.write(html);
			// write Text Summary Report
			bwTxt.write(txtContent.toString());
		}
		catch (IOException e) {
			// Both paths are named, joined by a slash, because either writer may have raised the
			// error. The English text goes to the log, and the localized text is passed as the
			// third argument.
			String msgeng = lang.entxt ("ERROR_WRITING_FILE",
				htmlStatusFile + "/" + txtStatusFile);
			String msgloc = lang.txt ("ERROR_WRITING_FILE",
				htmlStatusFile + "/" + txtStatusFile);
            logger.error(msgeng, e, msgloc);
		}

		logger.info(lang.entxt("END"));
	}

	/**
	 * Builds one job.html fragment per job, in getJobs order, and appends the matching text
	 * section. Without a config for the job's SID, the database name falls back to the SID, both
	 * versions stay empty, a warning is logged, and stageInfo is never put into the map for that
	 * job.
	 */
	private String generateJobsInfo(UpgLogger logger, StringBuilder txtContent) {
		StringBuilder sb = new StringBuilder();
		for(CommonStatus.JobStatus jobStatus : getStatus().getJobs()) {
			String jobInfo = new ResourceFinder (base + "job.html").getResourceAsText();
			Map<String, String> map = new HashMap<>();
			map.put ("STAGE_LIST", 
				lang.txt ("STAGE_LIST", BootSettings.utilityName.get ()));
			map.put ("UPGRADE_SUMMARY", lang.txt ("UPGRADE_SUMMARY"));
			map.put ("JOB_ID", lang.txt ("JOB_ID"));
			map.put ("DATABASE", lang.txt ("DATABASE"));
			map.put("SOURCE_VERSION", lang.txt ("SOURCE_VERSION", 
				BootSettings.utilityName.get ()));
			map.put("TARGET_VERSION", lang.txt ("TARGET_VERSION",
				BootSettings.utilityName.get ()));
			map.put("jobNo", String.valueOf(jobStatus.getJobNo()));

			String srcVersion = "";
			String tgtVersion = "";
			String dbName = jobStatus.getSid();
			PatchConfig cfg = null;

			// Find the config matching the job sid
			for(PatchConfig config : settings.getConfigEntries()) {
				// Get configuration
				if (!config.getSid ().equals (jobStatus.getSid ())) {
					continue;
				}

				// The first config with a matching SID wins; any later entries with the same SID
				// are ignored.
				cfg = config;
				dbName = config.getDbName();
				srcVersion = config.getSourceVersion ();
				tgtVersion = config.getTargetVersion ();
				break;
			}

			txtContent.append("==========================================")
                      .append(Constants.NEW_LINE);
			txtContent.append("[Job ID] ")
                      .append(jobStatus.getJobNo())
                      .append(Constants.NEW_LINE);
			txtContent.append("==========================================")
                      .append(Constants.NEW_LINE);
			txtContent.append("[DB Name]                ")
                      .append(dbName)
                      .append(Constants.NEW_LINE);
			txtContent.append("[Version Before " + BootSettings.utilityName.get() + "] ")
                      .append(srcVersion)
                      .append(Constants.NEW_LINE);
			txtContent.append("[Version After " + BootSettings.utilityName.get() + "]  ")
                      .append(tgtVersion)
                      .append(Constants.NEW_LINE);
			txtContent.append("------------------------------------------")
                      .append(Constants.NEW_LINE);
			if(cfg == null) {
				logger.warn (lang.entxt ("CONFIG_NOT_FOUND"), 
					lang.txt ("CONFIG_NOT_FOUND"));
			} else {
				map.put("stageInfo", genStageTable(jobStatus, logger, cfg, txtContent));
			}
			map.put("database", dbName);
			map.put("sourceVersion", srcVersion);
			map.put("targetVersion", tgtVersion);
			sb.append(CommonStatus.mergeTags(jobInfo, map));
		}
		return sb.toString();
	}

	/**
	 * Renders one table row per module status of the job, along with the matching text lines.
	 * Timing comes from the live PatchJob, found first by job number in the jobs table and then by
	 * SID. If neither finds it, the start and duration cells are empty and the text omits those
	 * lines. The detail cell depends on the module name: fixup and check reports are linked, the
	 * check JSON is analysed, and GRP shows the restore point name.
	 */
	private String genStageTable(CommonStatus.JobStatus jobStatus, UpgLogger logger, PatchConfig cfg,
		StringBuilder txtContent) {
		// Get all jobs 
		Map<Integer, PatchJob> jobsTable = 
			AutoPatchMain.getInstance ().getJobsTable ();

		// Get PatchJob objects
		PatchJob job = jobsTable.get (jobStatus.getJobNo ());

		// Check if one pach-job object has the same sid
		if (job == null) {
			// Fallback used when the stored job number has no entry in the jobs table: the first
			// job with the same SID is taken.
			for (PatchJob patchJob : jobsTable.values ()) {
				if (patchJob.getOracleSid ().equals (jobStatus.getSid ())) {
					job = patchJob;
					break;
				}
			}
		}

		StringBuilder sb = new StringBuilder();
		// The lowercased database name forms the names of the check report files; for example,
		// ORCL gives orcl_preupgrade.html under prechecks.
		String dbName = cfg.getDbName().toLowerCase();

		// Table Opening
		sb.append("<table class=\"GeneratedTable\"><thead><tr>");
		sb.append("<th>").append(lang.txt ("STAGE_NAME")).append("</th>");
		sb.append("<th>").append(lang.txt ("STATUS")).append("</th>");
		sb.append("<th>").append(lang.txt ("START_TIME")).append("</th>");
		sb.append("<th>").append(lang.txt ("DURATION")).append("</th>");
		sb.append("<th>").append(lang.txt ("LOG_DIR")).append("</th>");
		sb.append("<th>").append(lang.txt ("DETAIL")).append("</th>");
		sb.append("</tr></thead><tbody>");	

		for(CommonModuleStatus moduleStatus : jobStatus.getModules()) {
			// A single space is shown when there is no matching mark or it lacks a start or an end
			// time.
			String durationStr = " ";
        	String startTimeStr = " ";
			sb.append("<tr>");
			sb.append("<td>").append(moduleStatus.getModuleName()).append("</td>");
			// Code 0 is shown as success and any other value as failure, matching the 0 and 1
			// codes written by updateStageEnd.
			sb.append("<td>").append(moduleStatus.getStatus() == 0 ? 
				lang.txt ("MSG_SUCCESS") : lang.txt ("MSG_FAILURE")).append("</td>");

			txtContent.append("[Stage Name]    ")
                      .append(moduleStatus.getModuleName())
                      .append(Constants.NEW_LINE);
			txtContent.append("[Status]        ")
                      .append(moduleStatus.getStatus() == 0 ? "SUCCESS" : "FAILURE")
                      .append(Constants.NEW_LINE);

			if (job != null) {
				// Only the first mark whose stage name equals the module name is used; the break
				// below stops the search.
				for(Mark<PatchStage> mark : job.getMarks()) {
					if(!mark.getStage().name().equals(moduleStatus.getModuleName())) {
						continue;
					}

					Optional<LocalDateTime> startTime = mark.getStart();
					Optional<LocalDateTime> endTime = mark.getEnd();

					// Check if start time exists
					if(startTime.isPresent()) {
						// Format LocalDateTime object
						startTimeStr = startTime.get().format(
							DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
						// Check if the end time present
						if (endTime.isPresent()) {
							Duration duration = Duration.between(
								startTime.get(), endTime.get ());
							// Hours are not wrapped and fractional seconds are truncated. For 1h
							// 5m 7.9s: toHours is 1, toMinutes 65 % 60 is 5, and 3907900 ms / 1000
							// % 60 is 7, which gives 1:05:07.
							durationStr = String.format(
								"%d:%02d:%02d", duration.toHours(), 
								duration.toMinutes() % 60, 
								(duration.toMillis() / 1000) % 60);
						}
					}
					break;
				}
				txtContent.append("[Start Time]    ")
                          .append(startTimeStr)
                          .append(Constants.NEW_LINE);
				txtContent.append("[Duration]      ")
                          .append(durationStr)
                          .append(Constants.NEW_LINE);
				sb.append("<td>").append(startTimeStr).append("</td>");
				sb.append("<td>").append(durationStr).append("</td>");
			} else {
				// Mark job is not found
				sb.append("<td></td><td></td>");
			}

			// Log Directory
			PatchStage stage = PatchStage.valueOf (moduleStatus.getModuleName().toUpperCase());	       
			// POSTFIXUPS uses its lowercased module name as the folder; every other module uses
			// its PatchStage directory. PatchStage.valueOf above throws IllegalArgumentException
			// for a module name with no matching stage.
			Path logDir =  Paths.get(jobStatus.getlogDirectory(), 
				moduleStatus.getModuleName().equals("POSTFIXUPS") ? 
				moduleStatus.getModuleName().toLowerCase() : 
				stage.getDirectory().getDir());

			// The log directory is listed only if it exists on disk when the report is built.
			if (Files.exists(logDir)) {
				txtContent.append("[Log Directory] ")
                          .append(logDir)
                          .append(Constants.NEW_LINE);
				sb.append("<td>").append(logDir).append("</td>");
			} else {
				sb.append("<td></td>");
			}

			// Detail
			sb.append("<td>");	

			// prefixups/postfixups
			if (moduleStatus.getModuleName().equals("PREFIXUPS") 
				|| moduleStatus.getModuleName().equals("POSTFIXUPS")) {
				String moduleName = null;
				if (moduleStatus.getModuleName().equals("PREFIXUPS")) {
					moduleName = "prefixups";
				}
				else {
					moduleName = "postfixups";
				}

				// Fixup reports live at <log dir>/<prefixups|postfixups>/<same name>.html. A
				// missing file puts the localized not-found message in the cell; an existing one
				// gets a relative link and a text Detail line.
				Path fixupReport = Paths.get(jobStatus.getlogDirectory(), 
					moduleName, moduleName + ".html");
				if (!Files.exists(fixupReport)) {
					String msgeng = lang.entxt ("FILE_NOT_FOUND", fixupReport);
					String msgloc = lang.txt ("FILE_NOT_FOUND", fixupReport);
					logger.info(msgeng, msgloc);
					sb.append(msgloc);
				} else {
					// For example, statusPath /logs/status and report
					// /logs/1/prefixups/prefixups.html give the link
					// ../../1/prefixups/prefixups.html.
					Path relativePath = statusPath.relativize(fixupReport);
					sb.append( "<p><a href=\"" + relativePath + "\">" + 
						lang.txt ("FIXUP_REPORT") + "</a></p>" );
					txtContent.append("[Detail]        ")
                              .append(fixupReport)
                              .append(Constants.NEW_LINE);
				}
			} 

			// prechecks | postchecks 
			if ( moduleStatus.getModuleName().equals("PRECHECKS") ||
					moduleStatus.getModuleName().equals("POSTCHECKS")) {
				String moduleDir = null;
				String reportName = null;
				if (moduleStatus.getModuleName().equals("PRECHECKS")) {
					moduleDir  = "prechecks";
					reportName = "_preupgrade";
				}
				else {
					moduleDir  = "postchecks";
					reportName = "_postupgrade";
				}
				// The HTML report, text report and check list JSON share one folder and a
				// database-name prefix; for example, PRECHECKS for orcl gives
				// orcl_preupgrade.html, orcl_preupgrade.log and orcl_checklist.json.
				Path checkReport = Paths.get(jobStatus.getlogDirectory(), 
					moduleDir, dbName + reportName + ".html");
				Path checkTxtReport = Paths.get(jobStatus.getlogDirectory(), 
					moduleDir, dbName + reportName + ".log");
				String checkJsonFile = jobStatus.getlogDirectory() + Constants.FILE_SEP + 
					moduleDir + Constants.FILE_SEP + dbName + "_checklist.json";
			
				if (!Files.exists(checkReport)) {
					String msgeng = lang.entxt ("FILE_NOT_FOUND", checkReport);
					String msgloc = lang.txt ("FILE_NOT_FOUND", checkReport);
					logger.info(msgeng, msgloc);
					sb.append(msgloc);
				} else {
					Path relativePath = statusPath.relativize(checkReport);
					sb.append( "<p><a href=\"" + relativePath + "\">" + 
						lang.txt ("CHECK_REPORT") + "</a></p>" );
				}

				if (!Files.exists(checkTxtReport)) {
					String msgeng = lang.entxt ("FILE_NOT_FOUND", checkTxtReport);
					String msgloc = lang.txt ("FILE_NOT_FOUND", checkTxtReport);
					logger.info(msgeng, msgloc);
					txtContent.append(msgloc);
				} else {
					txtContent.append("[Detail]        ")
                              .append(checkTxtReport)
                              .append(Constants.NEW_LINE);
				}

				// Stays true when the JSON file is absent; in that case neither the success line
				// nor the error tracking below is reached.
				boolean analyzePassed = true;
				if (new File(checkJsonFile).exists()) {
					try (JsonReader jsonReader = 
							Json.createReader (new InputStreamReader(
								new FileInputStream(new File (checkJsonFile))))) {
						// Read json from stream
						JsonObject home = jsonReader.readObject();
						jsonReader.close();

						JsonArray containerList = home.getJsonArray("containers");
					
						for (int i = 0; i < containerList.size(); i++) {
							JsonObject container = containerList.getJsonObject(i);
							// checkContainer is called on the left of && so every container is
							// reported even after one has failed. With the operands reversed,
							// short-circuiting would skip the later containers.
							analyzePassed = checkContainer(container, sb, txtContent) && analyzePassed;
						}

						// A stage counts as clean only when its own status is 0 and no container
						// has an ERROR check without a fixup; otherwise the job is added to
						// finishedWithErrorJobs.
						if ( (moduleStatus.getStatus() == 0) && analyzePassed == true) {
							sb.append( "<p>" + lang.txt ("CHECK_SUCCESS") + "</p>" );
							txtContent.append("                ")
                                      .append(lang.entxt ("CHECK_SUCCESS"))
                                      .append(Constants.NEW_LINE);
						}  
						else {
							finishedWithErrorJobs.add (job);
						}
					} 
					catch (Exception e) {
						// Any failure while reading or walking the JSON, such as a missing key or
						// a wrong type, is logged as two warnings, and the rest of the row is
						// still built.
						logger.warn (e.getMessage());
						logger.warn (lang.entxt ("ERROR_CHECK_JSON", checkJsonFile),
							lang.txt ("ERROR_CHECK_JSON", checkJsonFile));
					}
				}
			}
			// guaranteed restore point
			else if (moduleStatus.getModuleName().equals("GRP") && job != null) {
				// The restore point detail appears only when a job was found and getGrpName
				// returns a name for the config matching its SID.
				PatchConfig upgcfg = settings.findConfigFromSID(job.getOracleSid());
				String grpName = job.getGrpName(upgcfg);
				if (grpName != null) {
					sb.append("<p>").append(lang.txt ("DROP_GRP", BootSettings.utilityName.get()))
                      .append("<br>").append(grpName).append("<br>").append("</p>");
					txtContent.append("[Detail]        ")
                              .append(lang.entxt ("DROP_GRP"))
                              .append(Constants.NEW_LINE)
                              .append("                 ")
                              .append(grpName)
                              .append(Constants.NEW_LINE);
				}
			}

			// Each recorded error is rendered field by field, both in the HTML cell and in the
			// text report, with a blank line after each one.
			for(CommonModuleStatus.Error error : moduleStatus.getErrors()) {
				sb.append(lang.txt ("ERR_CAUSE")).append(error.getCause()).append("<br>");
				sb.append(lang.txt ("ERR_REASON")).append(error.getReason()).append("<br>");
				sb.append(lang.txt ("ERR_ACTION")).append(error.getAction()).append("<br>");
				sb.append(lang.txt ("ERR_INFO")).append(error.getInfo()).append("<br>");
				sb.append(lang.txt ("ERR_EXECUTION_ERROR")).append(
					error.getIsExecutionError() ? 
					lang.txt ("ERR_YES") : lang.txt ("ERR_NO")).append("<br>");
				sb.append(lang.txt ("ERR_ERROR_MESSAGE")).append(error.getErrorMsg()).append("<br>");
				sb.append("<br>");

				txtContent.append(lang.txt ("ERR_CAUSE"))
                          .append(error.getCause())
                          .append(Constants.NEW_LINE);
				txtContent.append(lang.txt ("ERR_REASON"))
                          .append(error.getReason())
                          .append(Constants.NEW_LINE);
				txtContent.append(lang.txt ("ERR_ACTION"))
                          .append(error.getAction())
                          .append(Constants.NEW_LINE);
				txtContent.append(lang.txt ("ERR_INFO"))
                          .append(error.getInfo())
                          .append(Constants.NEW_LINE);
				txtContent.append(lang.txt ("ERR_EXECUTION_ERROR"))
                          .append(error.getIsExecutionError()
                             ? lang.txt ("ERR_YES")
                             : lang.txt ("ERR_NO"))
                          .append(Constants.NEW_LINE);
				txtContent.append(lang.txt ("ERR_ERROR_MESSAGE"))
                          .append(error.getErrorMsg())
                          .append(Constants.NEW_LINE)
                          .append(Constants.NEW_LINE);
			}

			sb.append("</td>");
			sb.append("</tr>");
			txtContent.append("------------------------------------------")
                      .append(Constants.NEW_LINE);
		}

		sb.append("</tbody></table>");
		return sb.toString();
	}

	/**
	 * Returns false when the container has at least one check with severity ERROR and
	 * fixup_available NO. The first such check opens a paragraph naming the container, later ones
	 * are joined with a comma, and the list is closed after the loop. For example, checks A
	 * (ERROR, NO), B (WARNING, NO) and C (ERROR, NO) give [A, C] and false. A missing key or a
	 * non-string value makes the javax.json getters throw, and the caller catches that.
	 */
	boolean checkContainer( JsonObject container, StringBuilder sb, StringBuilder txtContent ) {
		boolean analyzePassed = true;
		boolean containerPassed = true;

        String containerName = container.getString("containername");
        JsonArray checkList = container.getJsonArray("checks");

        for (int j = 0; j < checkList.size(); j++) {
        	JsonObject check = checkList.getJsonObject(j);
            String checkName = check.getString("checkname");
			String severity = check.getString("severity");
			String fixupAvailable = check.getString("fixup_available");

			if ( severity.equals("ERROR") && fixupAvailable.equals("NO") ) {
				analyzePassed = false;
				// containerPassed is still true until the first failing check is listed, so it
				// decides between opening the list and adding a separator.
				if (containerPassed == true) {
					sb.append( "<p>" + lang.txt ("CHECK_FAILURE", containerName) + "<br>" + "[");
					txtContent.append("                ").append(
						lang.entxt ("CHECK_FAILURE", containerName)).append(
						Constants.NEW_LINE).
						append("                [");
					containerPassed = false;
				}
				else {
					sb.append(", ");
					txtContent.append(", ");
				}

				sb.append(checkName);
				txtContent.append(checkName);
			}
        }

		if (containerPassed == false) {
			sb.append("]</p>");
			txtContent.append("]").append(Constants.NEW_LINE);
		}

		return analyzePassed;
	}
}
