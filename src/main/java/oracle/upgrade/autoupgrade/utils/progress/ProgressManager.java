/*
 * Tracks the progress and per-stage results of upgrade jobs in one process-wide object and keeps
 * them on disk. Progress events either trigger a special action (record a stage result, recover
 * earlier files, force a flush, assign a job number) or are folded into the Progress model and
 * flushed to progress.json no more often than the writing interval allows, unless a flush is
 * forced. Stage results go into the Status model, leave a .success or .failure marker file and
 * rewrite status.json, after which status.html and status.log are rebuilt from the status, the
 * configuration entries and the job table held by AutoUpgradeMain. The dirty flag and the
 * last-write timestamp are shared by updateProgress and writeJsonFile under the instance monitor.
 * A shutdown hook rebuilds the two summaries once at least one stage result has been handled.
 */
package oracle.upgrade.autoupgrade.utils.progress;

import static oracle.commons.context.Constants.FILE_SEP;
import static oracle.commons.context.Constants.NEW_LINE;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;
import javax.json.stream.JsonGenerator;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.progress.pojos.CommonModuleStatus;
import oracle.commons.utils.progress.pojos.CommonProgressEvent;
import oracle.commons.utils.progress.pojos.CommonProgressEventType;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;
import oracle.commons.utils.progress.pojos.CommonStatus;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.io.ResourceFinder;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.pojos.Mark;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dbchecks.ReportAssistant;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.dbstate.StateUtils;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.progress.pojos.Progress;
import oracle.upgrade.autoupgrade.utils.progress.pojos.Status;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * A manager for progress.
 *
 */
public class ProgressManager
{
   private final Language                   lang       = Language.getInstance();
   /**
    * Both models are replaced wholesale by readProgress, readStatus and recoverStatus, so a
    * reference obtained earlier from getProgress or getStatus keeps pointing at the old object.
    */
   private Progress                         progress;
   private Status                           status;
   /**
    * Folder for progress.json, status.json and the stage marker files, built from the global logs
    * directory plus the status subdirectory; it can differ from the folder that receives
    * status.html, which comes from the first configuration entry.
    */
   private String                           logDir;
   /**
    * Set after the first successful archive, so saveStatusProgress copies the earlier status
    * folder at most once per manager instance.
    */
   private boolean                          isStatusSaved = false;
   /**
    * A setting object.
    */
   private final UpgradeSettings            setting;

   private UpgLogger                        logger;

   /**
    * True when the progress model has changed since the last successful write of progress.json;
    * only writeJsonFile clears it, and only after the write succeeded.
    */
   private boolean                          dirty      = false;
   /**
    * Starts at construction time, so the first throttled write cannot happen until a full writing
    * interval has passed.
    */
   private long                             lastWriteTimestamp = System.currentTimeMillis();
   /**
    * In second
    */
   private final int                        writingInterval;

   /**
    * Created on the first getInstance call and cleared by reset; each new instance registers its
    * own shutdown hook.
    */
   private static ProgressManager           instance   = null;

   /**
    * Set after the first WRITESTATUSJSON event; the shutdown hook writes the HTML summary only
    * when it is true, so a run that never recorded a stage result leaves no summary at exit.
    */
   private boolean                          isAUExecuiton = false;

   /**
    * Assigned by writeHtmlStatus before job and stage rows are built; generateJobsInfo and
    * genStageTable make report links relative to it, so they give correct links only when called
    * from there.
    */
   private Path                             statusPath;

   /**
    * Two template prefixes: job.html is loaded under base and status.html under base1.
    */
   private final String                     base     = "autoupgrade/templates/";
   private final String                     base1     = "templates/";

   /**
    * Jobs whose checks ended with a failure or a non-fixable error; entries accumulate across
    * summary generations and nothing in this class removes them, so the same job can be added more
    * than once.
    */
   private List<UpgradeJob>                 finishedWithErrorJobs = new ArrayList<>();


   /**
    * The logger is taken from the settings before Progress is built because Progress needs it; the
    * writing interval is fixed for the life of the instance.
    */
   private ProgressManager()
   {
      this.setting = UpgradeSettings.getInstance();
      this.status = new Status(setting);
      this.logDir = setting.getGlobalLogsDir() + FILE_SEP + UpgradeDirectory.STATUS_DIR.val();
      this.logger = setting.getLogger();
      this.progress = new Progress(setting, logger);
      this.writingInterval = setting.getProgressWritingInterval();
      // The hook runs when the JVM exits and passes a fresh empty map, which writeHtmlStatus fills
      // with the template values.
      Runtime.getRuntime().addShutdownHook(
           new Thread(
                new Runnable() {
                     @Override
                     public void run() {
                          if ( isAUExecuiton ) {
                              Map<String, String> map = new HashMap<>();
                              writeHtmlStatus(logger, map);
                          }
                    }
                }
           )
      );
   }

   /**
    * @return singleton.
    */
   public static ProgressManager getInstance()
   {
      // Builds the manager lazily; later calls return the same object until reset clears it.
      if (instance == null)
      {
          instance = new ProgressManager();
      }
      return instance;
   }

   /**
    * A null object leaves the current progress model in place; if the Progress constructor throws,
    * the exception reaches the caller and the old model is kept.
    */
   public void readProgress( JsonObject pHome ) throws Exception {
        if (pHome != null) {
           this.progress = new Progress(pHome, logger);
        }
   }

   /**
    * Same rule as readProgress: null keeps the current status model, and a failing Status
    * constructor leaves the old one in place.
    */
   public void readStatus( JsonObject pHome ) throws Exception {
        if (pHome != null) {
           this.status = new Status(pHome);
        }
   }

   public Progress getProgress() {
       return progress;
   }

   public Status getStatus() {
       return status;
   }

   /**
    * Set instance to null.
    */
   public static void reset()
   {
      // Only the static reference is dropped; the old instance's shutdown hook stays registered,
      // so it can still write a summary at exit.
      instance = null;
   }

   public static void processAuException( CommonBackBone<?, ?, ?> backBone, UpgLogger logger, AutoUpgException e, String message ) {
      long num = logger.getLocalFileLNextineNumber().orElse(1l);
      String str = logger.getLocalFileName().orElse("");
      e.setStatusInfo(Language.getInstance().entxt("CHECK_LOG", str, Long.toString(num)));
      e.setStatusReason(Language.getInstance().txt("PHASE_FAILED", message, backBone.getJob().getStageName()));
      backBone.progress.addProgressEvent(CommonProgressStatus.ERROR, backBone.getClass().getName(), message);

   }

   /**
    * @return interval in second
    */
   public int getWritingInterval()
   {
      return writingInterval;
   }

   /**
    * Four event types are handled on their own and return early, so they never reach consumeEvent
    * and never mark the progress as dirty; every other event updates the model and may trigger a
    * throttled write.
    */
   public void updateProgress( CommonProgressEvent<Stage> event )
   {
      if ( event.getEventType() == CommonProgressEventType.WRITESTATUSJSON ) {
          // The extra info array holds, in order: module name, status code (0 means success),
          // cause, reason, action, info, execution-error flag and error message. A non-numeric
          // status code throws NumberFormatException, and an array with fewer than eight entries
          // throws ArrayIndexOutOfBoundsException before anything is written.
          String moduleName = event.getAditionalInfo()[0];
          int status = Integer.parseInt(event.getAditionalInfo()[1]);
          String cause = event.getAditionalInfo()[2];
          String reason = event.getAditionalInfo()[3];
          String action = event.getAditionalInfo()[4];
          String info = event.getAditionalInfo()[5];
          boolean isExecutionError = Boolean.parseBoolean(event.getAditionalInfo()[6]);
          String errorMsg = event.getAditionalInfo()[7];

          // Post-check and post-fixup reports are produced before the status is recorded and the
          // summaries rebuilt, and the hook flag is set only after the HTML has been written once.
          generatePostCheckFixupReport();
          writeJsonStatusFile(event.getSid(), moduleName, status, cause, reason, action,
                             info, isExecutionError,
                             event.getLogger(), errorMsg);
          Map<String, String> map = new HashMap<>();
          writeHtmlStatus(event.getLogger(), map);
          isAUExecuiton = true;
          return;
      }
      if ( event.getEventType() == CommonProgressEventType.RESUMEPROGRESS ) {
          // The status folder is rebuilt from the current settings first, so recovery reads the
          // files under the present global logs directory.
          this.logDir = setting.getGlobalLogsDir() + FILE_SEP + UpgradeDirectory.STATUS_DIR.val();
          recoverStatus();
          return;
      }
      if ( event.getEventType() == CommonProgressEventType.WRITEJSONFILE ) {
          finishProgressReport();
          return;
      }
      if ( event.getEventType() == CommonProgressEventType.SETJOBNO ) {
          // The event value carries the job number as text; a non-numeric value throws
          // NumberFormatException.
          setJobNo(event.getSid(),
                   Integer.parseInt(event.getEventValue()));
          return;
      }

      progress.consumeEvent(event);

      // The dirty flag is set on every event, but a write happens only when the interval has
      // elapsed. Example with an interval of 5 seconds and a last write at 1000 ms: an event at
      // 5500 ms only marks dirty, an event at 6001 ms writes and moves the timestamp to about
      // 6001. Changes in between are written by the next qualifying event or by
      // finishProgressReport.
      synchronized ( this ) {
          dirty = true;
          if (System.currentTimeMillis() > (lastWriteTimestamp + (writingInterval*1000))) {
              writeJsonFile();
              lastWriteTimestamp = System.currentTimeMillis();
          }
      }
   }

   /**
    * Copies a non-empty status folder of the first configuration entry into a sibling folder named
    * after the original with "_" plus its creation time in yyyy_MM_dd_HH_mm_ss form; the original
    * folder stays in place. At least one configuration entry is required. If the new folder cannot
    * be created, only a warning is logged and the flag stays false, so a later call tries again.
    */
   public void saveStatusProgress() {
      if ( isStatusSaved ) {
           return;
      }
       String statusDirStr = ((UpgradeConfig) UpgradeSettings.getInstance().getConfigEntries().get(0)).path(UpgradeDirectory.STATUS_DIR.name());
       File statusDir = new File(statusDirStr);
       if (statusDir.exists() && statusDir.isDirectory()) {
           // An empty folder has nothing worth keeping and is left alone without setting the flag.
           if (statusDir.list().length > 0) {
              String newName = statusDirStr + "_"  + getCreationStr(statusDir);
              File newDir = new File(newName);
              if ( newDir.exists() ) {
                 String pattern = "yyyy_MM_dd_HH_mm_ss";
                 SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                 // When a folder with the creation-time name already exists, the current time is
                 // used instead; if that name exists too, mkdir fails and the warning path is
                 // taken.
                 newDir = new File(statusDirStr + "_"  + simpleDateFormat.format(new Date()));
              }
              if ( newDir.mkdir() ) {
                 archiveStatus(statusDir, newDir);
                 isStatusSaved = true;
              } else {
                 String msgloc = lang.txt("CREATE_DIR_FAILED", newName);
                 logger.warn(msgloc);
              }
           }
       }
   }

   /**
    * Recursive copy: for a folder each child is visited with the matching path under the target,
    * and for a file its bytes are copied in 1024-byte chunks. An IOException on one file is logged
    * and the remaining files are still copied.
    */
   private void archiveStatus( File sourceLocation, File targetLocation) {
       if (sourceLocation.isDirectory()) {
          String[] children = sourceLocation.list();
          for(int i=0; i < children.length; i++) {
            archiveStatus(new File(sourceLocation, children[i]),
                          new File(targetLocation, children[i]));
          }
       } else {
           try (InputStream in = new FileInputStream(sourceLocation);
                OutputStream out = new FileOutputStream(targetLocation)) {
              byte[] buf = new byte[1024];
              int len;
              while ((len = in.read(buf)) > 0) {
                 out.write(buf, 0, len);
              }
           } catch (IOException e) {
               logger.warn(e.getLocalizedMessage());
           }
       }
   }

   /**
    * Formats the folder's creation time with the same pattern used for archive names; when the
    * attributes cannot be read, the current time is used, so a name is always returned.
    */
   private String getCreationStr(File file) {
       Path filePath = file.toPath();
       String pattern = "yyyy_MM_dd_HH_mm_ss";
       SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

       try {
          BasicFileAttributes attributes = Files.readAttributes(filePath, BasicFileAttributes.class);

          long milliseconds = attributes.creationTime().to(TimeUnit.MILLISECONDS);
          Date creationDate = new Date(milliseconds);

          String date = simpleDateFormat.format(creationDate);
          return date;
       } catch (IOException exception) {
          return (simpleDateFormat.format(new Date()));
       }
   }

   /**
    * Applies the same SID-to-job-number mapping to both models so progress.json and status.json
    * agree on job numbers.
    */
   private void setJobNo(String sid, int jobNo)
   {
      progress.setJobNo(sid, jobNo);
      status.setJobNo(sid, jobNo);
   }

   /**
    * Call at the end of process
    */
   public synchronized void finishProgressReport()
   {
      // Forcing the flag makes writeJsonFile write even when no event arrived since the last
      // write, regardless of the interval; the throttle timestamp is not changed here.
      dirty = true;
      writeJsonFile();
   }

   /**
    * Does nothing when nothing changed. Otherwise it serializes the progress model as
    * pretty-printed JSON into memory, adds a line break and overwrites progress.json. The flag is
    * cleared only after the write call succeeds, so a failed write leaves it set and the next
    * attempt retries.
    */
   private synchronized void writeJsonFile()
   {
      if ( dirty == false ) {
          return;
      }
      String jsonModuleFile = logDir+ FILE_SEP + "progress.json";
      HashMap<String, Boolean> config = new HashMap<String, Boolean>();
      config.put(JsonGenerator.PRETTY_PRINTING, true);
      JsonWriterFactory writerFactory = Json.createWriterFactory(config);

      try (
            StringWriter sw = new StringWriter();
            JsonWriter writer = writerFactory.createWriter(sw);
            FileWriter fw = new FileWriter(jsonModuleFile);
            BufferedWriter bw = new BufferedWriter(fw)
         )
      {

         writer.writeObject(progress.getJson());
         String jsonData = sw.toString() + NEW_LINE;
         bw.write(jsonData);
         dirty = false;
      }
      catch( IOException e )
      {
         //should not happen
         logger.warn(e.getMessage() + "-" +jsonModuleFile);
      }
   }

   /**
    * Records one stage result. Marker names are the SID, an underscore and the lower-cased module
    * name; for example SID db1, module PRECHECKS and status 0 give db1_prechecks.success. Both old
    * markers are deleted first so only the latest outcome remains. status.json is rewritten
    * afterwards in every case, even when a marker step failed.
    */
   private void writeJsonStatusFile( String sid, String moduleName, int status,
                                     String cause, String reason,
                                     String action, String info,
                                     boolean isExecutionError,
                                     UpgLogger logger,
                                     String errorMsg )
   {
      String jsonModuleFile = logDir+ FILE_SEP + sid + "_" + moduleName.toLowerCase() ;
      // Any non-zero status counts as failure; the localized DONE or ERROR text is used only when
      // the caller passed no cause.
      String msgcauseloc = status ==0?lang.txt("DONE"):lang.txt("ERROR");
      String moduleFileNameSuccess = jsonModuleFile + ".success";
      String moduleFileNameFailure = jsonModuleFile + ".failure";
      String moduleFileName = status ==0?moduleFileNameSuccess:moduleFileNameFailure;

      try {
         try {
            File orgFile = new File(moduleFileNameSuccess);
            if ( orgFile.exists() ) {
                orgFile.delete();
            }
            orgFile = new File(moduleFileNameFailure);
            if ( orgFile.exists() ) {
                orgFile.delete();
            }
         } catch ( Exception e ) {
            String msgeng = lang.entxt("ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE"));
            String msgloc = lang.txt("ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE"));
            logger.warn(msgeng, e, msgloc);
         }
         // The result is added to the in-memory status before the marker is created, so
         // status.json includes it even if the marker cannot be written.
         this.status.addStatus(sid, moduleName, status, cause == null?msgcauseloc:cause, reason, action, info, isExecutionError, errorMsg, logger);

         try {
            File f = new File(moduleFileName);
            f.createNewFile();
         } catch ( Exception e ) {
           //should not happen
           logger.warn(e.getMessage() + "-" +moduleFileName);
         }
      } finally {
      }

      // write status evertime
      jsonModuleFile = logDir+ FILE_SEP + "status.json";
      // The whole status model is written each time, not just the new entry.
      Utilities.writeJsonToFile(Paths.get(jsonModuleFile),
                                () -> this.status.getJson(), logger);
   }

   /**
    * Reloads progress.json and then status.json when they exist, replacing the matching model; a
    * missing file leaves that model unchanged. Both reads share one try block, so a failure while
    * reading progress.json skips status.json as well; the error is logged and the finally block
    * closes the last opened reader.
    */
   private void recoverStatus() {
        String orgStatusFile = logDir + FILE_SEP + "status.json";
        String orgProgressFile = logDir + FILE_SEP + "progress.json";

        JsonReader jsonReader = null;

        try {
           if ( new File(orgProgressFile).exists() ) {
              jsonReader = Json.createReader(
                                            new InputStreamReader(
                                            new FileInputStream(
                                            new File(orgProgressFile))));
              JsonObject home = jsonReader.readObject();
              if ( home != null ) {
                 this.progress = new Progress( home, logger );
              }
              jsonReader.close();
           }
           if ( new File(orgStatusFile).exists() ) {
              jsonReader = Json.createReader(
                                            new InputStreamReader(
                                            new FileInputStream(
                                            new File(orgStatusFile))));
              JsonObject home = jsonReader.readObject();
              if ( home != null ) {
                 this.status = new Status( home );
              }
              jsonReader.close();
           }
        } catch ( Exception e ) {
            logger.warn(e.getMessage());
            logger.warn(lang.entxt("CAN_NOT_INITIATE_PROGRESS_OBJECTS"));
        } finally {
           try {
              if ( jsonReader != null ) {
                   jsonReader.close();
              }
           } catch ( Exception e ) {
              //should not happen
              logger.warn(lang.entxt("JSONREADER_CAN_NOT_BE_CLOSED"));
           }
        }
   }

   /**
    * Rebuilds status.html and status.log in the status folder of the first configuration entry and
    * returns at once when there are no entries. The caller's map receives every template value,
    * including charset and language from the system properties. The text report is collected in a
    * builder alongside the HTML and written in one go at the end.
    */
   public void writeHtmlStatus( UpgLogger logger, Map<String, String> map ) {
      // generate status.html

      if ( setting.getConfigEntries() == null ||
           setting.getConfigEntries().size() == 0 ) {
           return;
      }

      logger.info(lang.entxt("START"));
      String statusDir = ((UpgradeConfig) setting.getConfigEntries().get(0)).path(UpgradeDirectory.STATUS_DIR.name());
      String htmlStatusFile = statusDir + FILE_SEP + "status.html";
      String txtStatusFile = statusDir + FILE_SEP + "status.log";
      // Set before generateJobsInfo runs, because every report link in the job and stage sections
      // is made relative to this folder.
      statusPath = Paths.get(statusDir);

      try (BufferedWriter bw = new BufferedWriter(new FileWriter(new File(htmlStatusFile)));
           BufferedWriter bwTxt = new BufferedWriter(new FileWriter(new File(txtStatusFile)))) {

         StringBuilder txtContent = new StringBuilder();
         txtContent.append("==========================================").append(NEW_LINE);
         txtContent.append("          Autoupgrade Summary Report").append(NEW_LINE);
         txtContent.append("==========================================").append(NEW_LINE);
         txtContent.append("[Date]           ").append(new Date().toString()).append(NEW_LINE);
         txtContent.append("[Number of Jobs] ").append(status.getTotalJobs()).append(NEW_LINE);

         // The page layout comes from the class path and is filled with the map entries through
         // CommonStatus.mergeTags once all values are in place.
         String layout = new ResourceFinder(base1 + "status.html").getResourceAsText();

         map.put("charset", System.getProperty("file.encoding"));
         map.put("language", System.getProperty("user.language"));

         map.put("DATE", lang.txt("DATE"));
         map.put("SUMMARY_PAGE", lang.txt("SUMMARY_PAGE"));
         map.put("JOB_COUNT", lang.txt("JOB_COUNT"));

         map.put("date", new Date().toString());
         map.put("jobCount", String.valueOf(status.getTotalJobs()));
         // Builds the HTML for all jobs and at the same time appends each job's section to the
         // text report, so the text header has to be appended first.
         map.put("jobsInfo", generateJobsInfo(logger, txtContent));
         map.put("copyrightYear", String.valueOf(UpgradeUtilities.getCurrentYear()));
         String html = CommonStatus.mergeTags(layout, map);

         bw.write(html);
         bwTxt.write(txtContent.toString());
      } catch ( IOException e) {
           String msgeng = lang.entxt("ERROR_WRITING_FILE", htmlStatusFile);
           String msgloc = lang.txt("ERROR_WRITING_FILE", htmlStatusFile);
           logger.error(msgeng, e, msgloc);
           msgeng = lang.entxt("ERROR_WRITING_FILE", txtStatusFile);
           msgloc = lang.txt("ERROR_WRITING_FILE", txtStatusFile);
           logger.error(msgeng, e, msgloc);
      }
      logger.info(lang.entxt("END"));
   }

   /**
    * Produces one filled job.html block per job in the status model, loading the template again
    * for each job. Database name and versions come from the first configuration entry whose SID
    * matches; without one, the SID stands in as the name, the versions stay empty, a warning is
    * logged and no stage table is added.
    */
   private String generateJobsInfo(UpgLogger logger, StringBuilder txtContent) {
      StringBuilder sb = new StringBuilder();
      for (CommonStatus.JobStatus jobStatus : status.getJobs()) {
         String jobInfo = new ResourceFinder(base + "job.html").getResourceAsText();

         Map<String, String> map = new HashMap<>();
         map.put("STAGE_LIST", lang.txt("STAGE_LIST"));
         map.put("UPGRADE_SUMMARY", lang.txt("UPGRADE_SUMMARY"));
         map.put("JOB_ID", lang.txt("JOB_ID"));
         map.put("DATABASE", lang.txt("DATABASE"));
         map.put("SOURCE_VERSION", lang.txt("SOURCE_VERSION"));
         map.put("TARGET_VERSION", lang.txt("TARGET_VERSION"));

         map.put("jobNo", String.valueOf(jobStatus.getJobNo()));
         String srcVersion = "";
         String tgtVersion = "";
         String dbName = jobStatus.getSid();
         UpgradeConfig cfg = null;
         for (UpgradeConfig config : setting.getConfigEntries()) {
            if (!config.getSID().equals(jobStatus.getSid())) {
                continue;
            }
            cfg = config;
            dbName = config.getDbName();
            srcVersion = config.getSourceVersion();
            tgtVersion = config.getTargetVersion();
            break;
         }
         txtContent.append("==========================================").append(NEW_LINE);
         txtContent.append("[Job ID] ").append(jobStatus.getJobNo()).append(NEW_LINE);
         txtContent.append("==========================================").append(NEW_LINE);
         txtContent.append("[DB Name]                ").append(dbName).append(NEW_LINE);
         txtContent.append("[Version Before Upgrade] ").append(srcVersion).append(NEW_LINE);
         txtContent.append("[Version After Upgrade]  ").append(tgtVersion).append(NEW_LINE);
         txtContent.append("------------------------------------------").append(NEW_LINE);

         if ( cfg == null ) {
            logger.warn(lang.entxt("CONFIG_NOT_FOUND"),
                        lang.txt("CONFIG_NOT_FOUND"));
         } else {
            map.put("stageInfo", genStageTable(jobStatus, logger, cfg, txtContent));
         }
         map.put("database", dbName);
         map.put("sourceVersion", srcVersion);
         map.put("targetVersion", tgtVersion);

         DeployMode mode = setting.getDepMode();
         // Three candidate summary logs live in the job's log folder; exactly one is chosen below.
         Path datapatchSummary = Paths.get(jobStatus.getlogDirectory(), "dbupgrade", "datapatch_summary.log");
         Path upgradeSummary = Paths.get(jobStatus.getlogDirectory(), "dbupgrade", "upg_summary.log");
         Path upgRestoration = Paths.get(jobStatus.getlogDirectory(), "restoration_user.log");

         Path upgSummary;
         // A run-RU configuration always uses datapatch_summary.log. Otherwise a job waiting in
         // the restore queue or a system restore uses restoration_user.log, and anything else uses
         // upg_summary.log. For example job 101 found in restoreQueue without run-RU gets
         // restoration_user.log under the restoration title.
         if ( cfg != null && cfg.isRunRu() ) {
            upgSummary = datapatchSummary;
         } else {
           boolean isJobRestore = AutoUpgradeMain.restoreQueue.containsKey(jobStatus.getJobNo()) || setting.isSystemRestore();
           upgSummary =  isJobRestore ? upgRestoration : upgradeSummary;
         }

         String pathTitle = upgSummary.equals(upgRestoration) ? lang.txt("RESTORATION_TITLE") : lang.txt("SUMMARY_TITLE");
         String summary;
         // The link is relative to the status folder, so the page's links resolve from where the
         // page is stored.
         if (Files.exists(upgSummary)) {
            Path relativePath = statusPath.relativize(upgSummary);
            summary = "<a href=\"" + relativePath + "\">Summary Report</a>";
            txtContent.append(pathTitle).append(upgSummary).append(NEW_LINE);
         } else {
            // A missing summary is logged and shown only in deploy or upgrade mode, or for run-RU
            // during a system restore; in other modes the page shows not applicable and the text
            // report gets no summary line.
            if ( mode.isDeploy() || mode == DeployMode.UPGRADE || (cfg != null && cfg.isRunRu() && setting.isSystemRestore())) {
               String msgeng = lang.entxt("FILE_NOT_FOUND", upgSummary);
               String msgloc = lang.txt("FILE_NOT_FOUND", upgSummary);
               logger.info(msgeng, msgloc);
               summary = msgloc;
               txtContent.append(pathTitle).append(upgSummary).append(" not found").append(NEW_LINE);
            } else {
               // no summary report
               summary = lang.txt("NOT_APPLICABLE");
            }
         }
         map.put("summary", summary);

         sb.append(CommonStatus.mergeTags(jobInfo, map));
      }
      return sb.toString();
   }

   /**
    * Builds the stage table for one job, one row per module: name, success or failure, start time,
    * duration, log folder and details, with the same facts added to the text report. The job is
    * looked up by number and then by SID; when neither finds it, time cells stay empty and GRP
    * details are skipped.
    */
   private String genStageTable(CommonStatus.JobStatus jobStatus, UpgLogger logger, UpgradeConfig cfg, StringBuilder txtContent) {
      UpgradeJob job = AutoUpgradeMain.jobsTable.get(jobStatus.getJobNo());
      if ( job == null ) {
           for ( UpgradeJob lJob : AutoUpgradeMain.jobsTable.values() ) {
               if ( lJob.getOracleSid().equals(jobStatus.getSid())) {
                  job = lJob;
                  break;
               }
           }
      }

      StringBuilder sb = new StringBuilder();

      // The lower-cased database name forms the check report names; for example ORCL gives
      // prechecks/orcl_preupgrade.html and orcl_checklist.json.
      String dbName = cfg.getDbName().toLowerCase();
      sb.append("<table class=\"GeneratedTable\"><thead><tr>");
      sb.append("<th>").append(lang.txt("STAGE_NAME")).append("</th>");
      sb.append("<th>").append(lang.txt("STATUS")).append("</th>");
      sb.append("<th>").append(lang.txt("START_TIME")).append("</th>");
      sb.append("<th>").append(lang.txt("DURATION")).append("</th>");
      sb.append("<th>").append(lang.txt("LOG_DIR")).append("</th>");
      sb.append("<th>").append(lang.txt("DETAIL")).append("</th>");
      sb.append("</tr></thead><tbody>");

      for (CommonModuleStatus moduleStatus : jobStatus.getModules()) {
         String durationStr = " ";
         String startTimeStr = " ";
         sb.append("<tr>");
         sb.append("<td>").append(moduleStatus.getModuleName()).append("</td>");
         sb.append("<td>").append(moduleStatus.getStatus() == 0 ? lang.txt("MSG_SUCCESS") : lang.txt("MSG_FAILURE")).append("</td>");
         txtContent.append("[Stage Name]    ").append(moduleStatus.getModuleName()).append(NEW_LINE);
         txtContent.append("[Status]        ").append(moduleStatus.getStatus() == 0 ? "SUCCESS" : "FAILURE").append(NEW_LINE);
         if (job != null) {
            // Only the first mark whose stage name equals the module name is used, even if it has
            // no start time; when none matches, both cells hold a single space.
            for (Mark<Stage> mark : job.getMarks()) {
               if (!mark.getStage().name().equals(moduleStatus.getModuleName())) {
                   continue;
               }
               Optional<LocalDateTime> startTime = mark.getStart();
               Optional<LocalDateTime> endTime = mark.getEnd();
               if (startTime.isPresent()) {
                  startTimeStr = startTime.get().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                  if (endTime.isPresent()) {
                     Duration duration = Duration.between(startTime.get(), endTime.get());
                     // Hours are not wrapped, minutes and seconds are two digits; for example 3725
                     // seconds gives 1:02:05 and 90000 seconds gives 25:00:00. A missing end time
                     // leaves the duration blank.
                     durationStr = String.format("%d:%02d:%02d", duration.toHours(), duration.toMinutes() % 60, duration.toMillis() / 1000 % 60);
                  }
               }
               break;
            }
            txtContent.append("[Start Time]    ").append(startTimeStr).append(NEW_LINE);
            txtContent.append("[Duration]      ").append(durationStr).append(NEW_LINE);
            sb.append("<td>").append(startTimeStr).append("</td>");
            sb.append("<td>").append(durationStr).append("</td>");
         } else {
            sb.append("<td></td><td></td>");
         }

         // The module name must match a Stage constant once upper-cased; otherwise valueOf throws
         // IllegalArgumentException, which is not caught in this class and stops the summary
         // generation.
         Stage stage = Stage.valueOf(moduleStatus.getModuleName().toUpperCase());
         Path stageLogDir = Paths.get(jobStatus.getlogDirectory(), stage.getDirectory().getDir());

         if (Files.exists(stageLogDir)) {
            txtContent.append("[Log Directory] ").append(stageLogDir).append(NEW_LINE);
            sb.append("<td>").append(stageLogDir.toString()).append("</td>");
         } else {
            sb.append("<td></td>");
         }
         sb.append("<td>");
         // Fixup stages link to the report in the lower-case stage folder, for example
         // prefixups/prefixups.html, or show a file-not-found message.
         if ( moduleStatus.getModuleName().equals("PREFIXUPS" )
            || moduleStatus.getModuleName().equals("POSTFIXUPS") ) {
             String moduleName;
             if ( moduleStatus.getModuleName().equals("PREFIXUPS" )) {
                 moduleName = "prefixups";
             } else {
                 moduleName = "postfixups";
             }
             Path fixupReport = Paths.get(jobStatus.getlogDirectory(), moduleName, moduleName + ".html");
             if (!Files.exists(fixupReport)) {
                 String msgeng = lang.entxt("FILE_NOT_FOUND", fixupReport);
                 String msgloc = lang.txt("FILE_NOT_FOUND", fixupReport);
                 logger.info(msgeng, msgloc);
                 sb.append(msgloc);
             } else {
                 Path relativePath = statusPath.relativize(fixupReport);
                 sb.append("<p><a href=\"" + relativePath + "\">" + lang.txt("FIXUP_REPORT") + "</a></p>");
                 txtContent.append("[Detail]        ").append(fixupReport).append(NEW_LINE);
             }
         }

         // Check stages link the HTML report, list the text report, and read the checklist JSON to
         // find checks that failed without a fixup.
         if ( moduleStatus.getModuleName().equals("PRECHECKS" )
            || moduleStatus.getModuleName().equals("POSTCHECKS")) {
             String moduleDir;
             String reportName;
             if ( moduleStatus.getModuleName().equals("PRECHECKS" )) {
               moduleDir = "prechecks";
               reportName = "_preupgrade";
             } else {
               moduleDir = "postchecks";
               reportName = "_postupgrade";
             }
             Path checkReport = Paths.get(jobStatus.getlogDirectory(), moduleDir, dbName + reportName + ".html");
             Path checkTxtReport = Paths.get(jobStatus.getlogDirectory(), moduleDir, dbName + reportName + ".log");
             String checkJsonFile = jobStatus.getlogDirectory() + FILE_SEP + moduleDir + FILE_SEP + dbName + "_checklist.json";
             if (!Files.exists(checkReport)) {
                 String msgeng = lang.entxt("FILE_NOT_FOUND", checkReport);
                 String msgloc = lang.txt("FILE_NOT_FOUND", checkReport);
                 logger.info(msgeng, msgloc);
                 sb.append(msgloc);
             } else {
                 Path relativePath = statusPath.relativize(checkReport);
                 sb.append("<p><a href=\"" + relativePath + "\">" + lang.txt("CHECK_REPORT") + "</a></p>");
             }
             if (!Files.exists(checkTxtReport)) {
                 String msgeng = lang.entxt("FILE_NOT_FOUND", checkTxtReport);
                 String msgloc = lang.txt("FILE_NOT_FOUND", checkTxtReport);
                 logger.info(msgeng, msgloc);
                 txtContent.append(msgloc);
             } else {
                 txtContent.append("[Detail]        ").append(checkTxtReport).append(NEW_LINE);
             }
             // Only a check with severity ERROR and fixup_available NO counts as failed. Example:
             // container A with checks x (ERROR, NO), y (WARNING, NO) and z (ERROR, NO) yields the
             // CHECK_FAILURE line for A followed by [x, z]; containerPassed decides whether a
             // bracket is opened or a comma added.
             boolean analyzePassed = true;
             if (new File(checkJsonFile).exists()) {
                 try (
                       JsonReader jsonReader = Json.createReader(
                                            new InputStreamReader(
                                            new FileInputStream(
                                            new File(checkJsonFile))));){
                      JsonObject home = jsonReader.readObject();
                      jsonReader.close();
                      JsonArray containerList = home.getJsonArray("containers");
                      for ( int i = 0; i < containerList.size(); i++ ) {
                          JsonObject container = containerList.getJsonObject(i);
                          boolean containerPassed = true;
                          String containerName = container.getString("containername");
                          JsonArray checkList = container.getJsonArray("checks");
                          for ( int j = 0; j < checkList.size(); j++ ) {
                              JsonObject check = checkList.getJsonObject(j);
                              String checkName = check.getString("checkname");
                              String severity = check.getString("severity");
                              String fixupAvailable = check.getString("fixup_available");
                              // A missing or non-string key makes getString throw; the exception
                              // is caught below and logged, and whatever was appended before it
                              // stays in the output.
                              if ( severity.equals("ERROR") && fixupAvailable.equals("NO")) {
                                 analyzePassed = false; 
                                 if ( containerPassed) {
                                     sb.append("<p>").append(lang.txt("CHECK_FAILURE", containerName)).append("<br>").append("[");
                                     txtContent.append("                ").append(lang.entxt("CHECK_FAILURE", containerName)).append(NEW_LINE).append("                [");
                                     containerPassed =false;
                                 } else { 
                                     sb.append(", ");
                                     txtContent.append(", ");
                                 }
                                 sb.append(checkName);
                                 txtContent.append(checkName); 
                              } 
                          }
                          if (!containerPassed ) {
                              sb.append("]</p>");
                              txtContent.append("]").append(NEW_LINE);
                          } 

                      }
                      // The success line appears only when the stage status is 0 and no check
                      // failed; otherwise the job is recorded as finished with errors.
                      if (moduleStatus.getStatus() == 0 && analyzePassed) {
                          sb.append("<p>").append(lang.txt("CHECK_SUCCESS")).append("</p>");
                          txtContent.append("                ").append(lang.entxt("CHECK_SUCCESS")).append(NEW_LINE);
                      } else {
                         finishedWithErrorJobs.add(job);
                      }
                 } catch ( Exception e ) {
                    logger.warn(e.getMessage());
                    logger.warn(lang.entxt("ERROR_CHECK_JSON", checkJsonFile), lang.txt("ERROR_CHECK_JSON", checkJsonFile));
                 }
             }
             // For postchecks, the PDB names returned by getStandbyNonePdbList are listed under a
             // message that names the check report.
             if (moduleStatus.getModuleName().equals("POSTCHECKS")) {
                 List<String> pdbList = UpgradeUtilities.getStandbyNonePdbList(cfg);
                 if (pdbList != null && pdbList.size() > 0) {
                    sb.append(lang.txt("FINAL_PDB_STANDBY_NONE", checkReport)).append("<br>");
                    txtContent.append("                ").append(lang.entxt("FINAL_PDB_STANDBY_NONE", checkTxtReport)).append(NEW_LINE);
                    for (String pdbName : pdbList) {
                       sb.append(pdbName).append("<br>");
                       txtContent.append("                 ").append(pdbName).append(NEW_LINE);
                    }
                 }
             }
         } else if (moduleStatus.getModuleName().equals("GRP") && job != null) {
            UpgradeConfig upgcfg = setting.findConfigFromSID(job.getOracleSid());
            String grpName = job.getGrpName(upgcfg);
            if (grpName != null) {
               sb.append("<p>").append(lang.txt("DROP_GRP")).append("<br>").append(grpName).append("<br>").append("</p>");
               txtContent.append("[Detail]        ").append(lang.entxt("DROP_GRP")).append(NEW_LINE)
                         .append("                 ").append(grpName).append(NEW_LINE);
            }
         } else if (moduleStatus.getModuleName().equals("DRAIN")) {
            Path deferListFile = Paths.get(cfg.path(UpgradeDirectory.TEMP_DIR.name()), "defer_logging_list_" + cfg.getSID());
            if (Files.exists(deferListFile) && Files.isReadable(deferListFile)) {
               try (BufferedReader reader = Files.newBufferedReader(deferListFile, Charset.forName("UTF-8"))) {
                   sb.append(lang.txt("FINAL_ENABLE_LOGGING")).append("<br>");
                   txtContent.append("[Detail]        ").append(lang.entxt("FINAL_ENABLE_LOGGING")).append(NEW_LINE);
                   String currentLine;
                   while ((currentLine = reader.readLine()) != null) {
                       sb.append(currentLine).append("<br>");
                       txtContent.append("                 ").append(currentLine).append(NEW_LINE);
                   }
               } catch (IOException e) {
                   String msgeng = lang.entxt("IOEXCEPTION_ERROR") + " " + deferListFile + " " + e.getMessage();
                   String msgloc = lang.txt("IOEXCEPTION_ERROR") + " " + deferListFile;
                   logger.warn(msgeng, e, msgloc);
               }
            }
            Path disableDGBrokerFile = Paths.get(cfg.path(UpgradeDirectory.TEMP_DIR.name()), "dg_broker_disable_" + cfg.getSID());
            if (Files.exists(disableDGBrokerFile) && Files.isReadable(disableDGBrokerFile)) {
               try (BufferedReader reader = Files.newBufferedReader(disableDGBrokerFile, Charset.forName("UTF-8"))) {
                   sb.append(lang.txt("FINAL_ENABLE_DGBROKER")).append("<br>");
                   txtContent.append("[Detail]        ").append(lang.entxt("FINAL_ENABLE_DGBROKER")).append(NEW_LINE);
                   String currentLine;
                   while ((currentLine = reader.readLine()) != null) {
                       sb.append(currentLine).append("<br>");
                       txtContent.append("                 ").append(currentLine).append(NEW_LINE);
                   }
               } catch (IOException e) {
                   String msgeng = lang.entxt("IOEXCEPTION_ERROR") + " " + disableDGBrokerFile + " " + e.getMessage();
                   String msgloc = lang.txt("IOEXCEPTION_ERROR") + " " + disableDGBrokerFile;
                   logger.error(msgeng, e, msgloc);
               }
            }
         }
         // Recorded errors are appended for every module, whatever its type, after the
         // stage-specific details.
         for (CommonModuleStatus.Error error : moduleStatus.getErrors()) {
           sb.append(lang.txt("ERR_CAUSE")).append(error.getCause()).append("<br>");
           sb.append(lang.txt("ERR_REASON")).append(error.getReason()).append("<br>");
           sb.append(lang.txt("ERR_ACTION")).append(error.getAction()).append("<br>");
           sb.append(lang.txt("ERR_INFO")).append(error.getInfo()).append("<br>");
           sb.append(lang.txt("ERR_EXECUTION_ERROR")).append(error.getIsExecutionError() ? lang.txt("ERR_YES") : lang.txt("ERR_NO")).append("<br>");
           sb.append(lang.txt("ERR_ERROR_MESSAGE")).append(error.getErrorMsg()).append("<br>").append("<br>");
           txtContent.append(lang.txt("ERR_CAUSE")).append(error.getCause()).append(NEW_LINE);
           txtContent.append(lang.txt("ERR_REASON")).append(error.getReason()).append(NEW_LINE);
           txtContent.append(lang.txt("ERR_ACTION")).append(error.getAction()).append(NEW_LINE);
           txtContent.append(lang.txt("ERR_INFO")).append(error.getInfo()).append(NEW_LINE);
           txtContent.append(lang.txt("ERR_EXECUTION_ERROR")).append(error.getIsExecutionError() ? lang.txt("ERR_YES") : lang.txt("ERR_NO")).append(NEW_LINE);
           txtContent.append(lang.txt("ERR_ERROR_MESSAGE")).append(error.getErrorMsg()).append(NEW_LINE).append(NEW_LINE);
         }
         sb.append("</td>");
         sb.append("</tr>");
         txtContent.append("------------------------------------------").append(NEW_LINE);
      }
      sb.append("</tbody></table>");
      return sb.toString();
   }

   /**
    * Returns the live list, so later summary generations keep adding to what the caller holds.
    */
   public List<UpgradeJob> getFinishedWithErrorJobs() {
       return finishedWithErrorJobs;
   }

   /**
    * For each job in the status model, finds the job by number or SID and skips it when absent. It
    * takes the steady data stored under the container name from StateUtils.ucToConName for
    * PREFIXUPS, plus the cached proactive postcheck and postfixup results. A report is produced
    * only when the steady data and the matching results are both present. A CommonException is
    * logged and ends the loop for all remaining jobs.
    */
   private void generatePostCheckFixupReport() {
      logger.info(lang.entxt("START"));
      try {
           for (CommonStatus.JobStatus jobStatus : status.getJobs()) {
              UpgradeJob job = AutoUpgradeMain.jobsTable.get(jobStatus.getJobNo());
              if ( job == null ) {
                 for ( UpgradeJob lJob : AutoUpgradeMain.jobsTable.values() ) {
                    if ( lJob.getOracleSid().equals(jobStatus.getSid())) {
                       job = lJob;
                       break;
                    }
                 }
              }
              if ( job == null ) {
                 continue;
              }
              UpgradeConfig upgcfg = setting.findConfigFromSID(job.getOracleSid());
              // The steady data is looked up under this container name, so the same key must be
              // used wherever that data was stored.
              String contrainerName = StateUtils.ucToConName(upgcfg, Stage.PREFIXUPS);
              Optional<SteadyData<UpgradeConfig, Stage>> steadyData =
                       job.getFromDB(contrainerName, ContextValues.steady_data);

              Optional<Map<String, List<CheckResult<Stage>>>> checkResults = job.<Map<String, List<CheckResult<Stage>>>>getFromCache(ContextValues.proactive_postcheck);
              Optional<Multimap<String, FixupResult>> fixupResults = job.getFromCache(ContextValues.proactive_postfixup);
              if (steadyData.isPresent() && checkResults.isPresent()) {
                  ReportAssistant<?, ?> checksAssistant = ReportAssistant.newPostChecksAssistant(
                                                                          steadyData.get(),
                                                                          checkResults.get(),
                                                                          upgcfg,
                                                                          logger);
                  checksAssistant.createChecksExecutionReports();
              }
              if (steadyData.isPresent() && fixupResults.isPresent()) {
                  ReportAssistant<?, ?> fxAssistant = ReportAssistant.newPostFixUpsAssistant(
                                                                          steadyData.get(),
                                                                          fixupResults.get(),
                                                                          upgcfg,
                                                                          logger);
                  fxAssistant.createFixUpsReports();
              }
           }
      } catch ( CommonException e ) {
             logger.error(e.getMessage());
      }
      logger.info(lang.entxt("END"));
   }
}
