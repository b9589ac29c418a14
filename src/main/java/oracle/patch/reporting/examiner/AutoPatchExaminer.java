/*
 * Gathers diagnostics for an auto-patch run and writes them as one JSON document under the global
 * logs directory: build info, command line, config content and outcome, and, per job, a list of
 * executions with their stage states and warning-or-worse log records. State lives in the jobs
 * map, whose null key holds the global execution that init creates. A new execution is appended
 * when the latest one has already left the running state. Job and stage callbacks rewrite the
 * whole file after each update, but nothing is written until setGlobalLogsDir supplies a
 * directory.
 */
package oracle.patch.reporting.examiner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.LogRecord;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.commons.config.Settings;
import oracle.commons.dispatcher.JobStage;
import oracle.commons.examiner.Examiner;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.Directory;
import oracle.commonx.logger.LogLevel;
import oracle.patch.config.PatchSettings;
import oracle.patch.helpers.PatchUtilities;

public class AutoPatchExaminer extends Examiner {
  
  public static final String EXAMINER_FILE = "examiner";
  /**
   * Shared instance, created by the first getInstance call and dropped by reset, so the next
   * getInstance starts with an empty record.
   */
  public static AutoPatchExaminer autoPatchExaminer = null;

  private Map<String, String> buildInfo;
  private String commandLine;
  private String configFile;
  private boolean isConfigSuccess = false;
  private Throwable configException;
  /**
   * Insertion order sets the order of the "jobs" array, so jobs appear in the order first seen.
   * Each list's last element is the current execution. The null key holds log records and stages
   * that cannot be tied to a job.
   */
  private final Map<CommonJob<?, ?, ?>, LinkedList<JobInfo>> jobs = new LinkedHashMap<>();
  /**
   * Built in init from the start time as "examiner" followed directly by the timestamp and
   * ".json", with no separator between them.
   */
  private String fileName;
  private LocalDateTime startTime;
  /**
   * While null, writeJson returns at once, so events are kept only in memory until a directory is
   * set.
   */
  private String globalLogsDir = null;
  
  public AutoPatchExaminer() {
    super();
    init();
  }

  /**
   * Replaces only the null-key list with a fresh global execution and keeps every job entry.
   * Resetting startTime and fileName sends later writes to a new file.
   */
  private void init() {
    JobInfo jobInfo = new JobInfo();
    LinkedList<JobInfo> jobList = new LinkedList<>();
    jobList.add(jobInfo);
    jobs.put(null, jobList);
    this.startTime = LocalDateTime.now();
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss");
    String startStr = startTime.format(formatter);
    fileName = "examiner" + startStr + ".json";
  }
  
  @Override
  public void forResume() {
    // Job history gathered before the resume is kept and appears in the new file named by init.
    init();
  }
  
  public static AutoPatchExaminer getInstance() {
    if (autoPatchExaminer == null) {
      autoPatchExaminer = new AutoPatchExaminer();
    }
    return autoPatchExaminer;
  }

  public static void reset() {
    autoPatchExaminer = null;
  }

  @Override
  public void addBuildInfo(Map<String, String> buildInfo) {
    this.buildInfo = buildInfo;
  }

  @Override
  public void addCommandLine(String cmdLine) {
    // A null command line leaves any earlier value in place, whereas addConfigFile stores null as
    // given.
    if (cmdLine == null) {
      return;
    }
    commandLine = cmdLine;
  }

  @Override
  public void addConfigFile(String configFileContent) {
    this.configFile = configFileContent;
  }

  @Override
  public void configSuccess() {
    isConfigSuccess = true;
  }

  @Override
  public void configException(Throwable t) {
    // getJson emits "configExceptions" only while the success flag is false, so clearing it here
    // makes the exception visible.
    this.configException = t;
    isConfigSuccess = false;
  }

  @Override
  public synchronized void jobSuccess(CommonJob<?, ?, ?> job) {
    // A null job is ignored and triggers no write.
    if (job == null) {
      return;
    }
    // Unseen job: a first execution already marked success. Latest still running: it is marked.
    // Otherwise: a new execution recorded directly as success. Example: success, then addStage
    // starts a second running execution, which a later jobSuccess completes.
    if (!jobs.keySet().contains(job)) {
      JobInfo jobInfo = new JobInfo();
      LinkedList<JobInfo> jobList = new LinkedList<>();
      jobList.add(jobInfo);
      jobInfo.jobStatus = JobInfo.SUCCESS;
      jobs.put(job, jobList);
    } else {
      JobInfo jobInfo = jobs.get(job).getLast();
      // jobStatus is only ever assigned one of the three JobInfo constants, so reference
      // comparison matches them reliably.
      if (jobInfo.jobStatus == JobInfo.RUNNING) {
        jobInfo.jobStatus = JobInfo.SUCCESS;
      } else {
        JobInfo newJobInfo = new JobInfo();
        newJobInfo.jobStatus = JobInfo.SUCCESS;
        jobs.get(job).add(newJobInfo);
      }
    }
    writeJson();
  }

  @Override
  public synchronized void jobException(CommonJob<?, ?, ?> job, Throwable t) {
    if (job == null) {
      return;
    }
    // Same three cases as jobSuccess, with the throwable also stored on the execution that gets
    // the failure status.
    if (!jobs.keySet().contains(job)) {
      JobInfo jobInfo = new JobInfo();
      LinkedList<JobInfo> jobList = new LinkedList<>();
      jobList.add(jobInfo);
      jobInfo.exception = t;
      jobInfo.jobStatus = JobInfo.FAILURE;
      jobs.put(job, jobList);
    } else {
      JobInfo jobInfo = jobs.get(job).getLast();
      if (jobInfo.jobStatus == JobInfo.RUNNING) {
        jobInfo.exception = t;
        jobInfo.jobStatus = JobInfo.FAILURE;
      } else {
        JobInfo newJobInfo = new JobInfo();
        newJobInfo.jobStatus = JobInfo.FAILURE;
        newJobInfo.exception = t;
        jobs.get(job).add(newJobInfo);
      }
    }
    writeJson();
  }

  @Override
  public synchronized void addLogRecord(LogRecord record) {
    // Records below the WARNING level of LogLevel are dropped. Kept records are not written here
    // and appear only at the next writeJson.
    if (record.getLevel().intValue() < LogLevel.WARNING.intValue()) {
      return;
    }
    // The job may be null when settings are undefined or no job directory matches, so the record
    // then goes to the global execution.
    CommonJob<?, ?, ?> job = getJobFromRecord(record);
    LinkedList<JobInfo> jobInfoList = jobs.get(job);
    if (jobInfoList != null) {
      // Appended to the latest execution whatever its status, so a record arriving after success
      // still lands on that finished execution.
      jobInfoList.getLast().logRecords.add(record);
    } else {
      JobInfo newJobInfo = new JobInfo();
      newJobInfo.logRecords.add(record);
      jobInfoList = new LinkedList<JobInfo>();
      jobInfoList.add(newJobInfo);
      jobs.put(job, jobInfoList);
    }
  }
  
  @Override
  public synchronized void addStage(CommonJob<?, ?, ?> job, JobStage<?, ?, ?, ?> stage) {
    // No null check: a null job's stage goes to the null-key global execution, which getJson does
    // not list among the jobs.
    if (!jobs.keySet().contains(job)) {
      JobInfo jobInfo = new JobInfo();
      jobInfo.stages.put(stage, new StageStatus(JobInfo.RUNNING, null));
      LinkedList<JobInfo> jobInfoList = new LinkedList<>();
      jobInfoList.add(jobInfo);
      jobs.put(job, jobInfoList);
    } else {
      JobInfo jobInfo = jobs.get(job).getLast();
      if (jobInfo.jobStatus == JobInfo.RUNNING) {
        // put on an existing stage key replaces its status but keeps its place in the stage order.
        jobInfo.stages.put(stage, new StageStatus(JobInfo.RUNNING, null));
      } else {
        JobInfo newJobInfo = new JobInfo();
        newJobInfo.stages.put(stage, new StageStatus(JobInfo.RUNNING, null));
        jobs.get(job).add(newJobInfo);
      }
    }
    writeJson();
  }
  
  @Override
  public synchronized void addStageSuccess(CommonJob<?, ?, ?> job, JobStage<?, ?, ?, ?> stage) {
    // For an unknown job nothing is recorded, yet the file is still rewritten.
    LinkedList<JobInfo> jobInfoList = jobs.get(job);
    if (jobInfoList != null) {
      JobInfo jobInfo = jobs.get(job).getLast();
      if (jobInfo.jobStatus == JobInfo.RUNNING) {
        jobInfo.stages.put(stage, new StageStatus(JobInfo.SUCCESS, null));
      } else {
        JobInfo newJobInfo = new JobInfo();
        newJobInfo.stages.put(stage, new StageStatus(JobInfo.SUCCESS, null));
        jobInfoList.add(newJobInfo);
      }  
    }
    writeJson();
  }
  
  @Override
  public synchronized void addStageFailure(CommonJob<?, ?, ?> job, JobStage<?, ?, ?, ?> stage, Throwable e) {
    LinkedList<JobInfo> jobInfoList = jobs.get(job);
    if (jobInfoList != null) {
      JobInfo jobInfo = jobs.get(job).getLast();
      // The stage keeps its first position and now carries the failure exception for its JSON
      // entry.
      if (jobInfo.jobStatus == JobInfo.RUNNING) {
        jobInfo.stages.put(stage, new StageStatus(JobInfo.FAILURE, e));
      } else {
        JobInfo newJobInfo = new JobInfo();
        newJobInfo.stages.put(stage, new StageStatus(JobInfo.FAILURE, e));
        jobInfoList.add(newJobInfo);
      }  
    }
    writeJson();
  }

  /**
   * Matches the logger name against each config entry's job directory path, and the first
   * containing match wins. Configs whose path lookup throws IllegalArgumentException are skipped.
   * A matched config with no resolvable job throws IllegalStateException.
   */
  CommonJob<?, ?, ?> getJobFromRecord(LogRecord record) {
    if (!Settings.isSettingsDefined()) {
      return null;
    }
    String logPath = record.getLoggerName();
    return PatchSettings.getInstance().getConfigEntries().stream().filter(
        config -> {
          try {
            return logPath.contains(config.getPath(
                Directory.JOB_DIRECTORY).toString());
          } catch (IllegalArgumentException e) {
            return false;
          }
        }).map(
            config -> PatchUtilities.getJobFromConfig(config).orElseThrow(
                IllegalStateException::new)).findFirst().orElse(null);
  }

  @Override
  public void setGlobalLogsDir(String globalLogsDir) {
    this.globalLogsDir = globalLogsDir;
  }

  /**
   * Absent strings become "", so every top-level key except "configExceptions" is always present.
   * Global log records are listed with name, message and level only, followed by every non-null
   * job with its executions in order.
   */
  public JsonObject getJson() {
    JsonObjectBuilder builder = Json.createObjectBuilder();
    builder.add("buildInfo", (buildInfo != null) ? buildInfo.toString() : "");
    builder.add("commandLine", commandLine != null ? commandLine : "");
    builder.add("configFile", configFile != null ? configFile : "");
    builder.add("startTime", startTime.toString());
    builder.add("configProcessStatus", isConfigSuccess);
    if (!isConfigSuccess)
      builder.add("configExceptions", (configException != null) ? configException.toString() : "");
    // init always puts a one-element list under the null key, so this lookup finds the global
    // execution.
    JobInfo job0 = jobs.get(null).getFirst();
    if (job0 != null) {
      JsonArrayBuilder arrayBuilderGlobalLogs = Json.createArrayBuilder();
      for (LogRecord logRecord : job0.logRecords) {
        JsonObjectBuilder builderLog = Json.createObjectBuilder();
        builderLog.add("loggerName", logRecord.getLoggerName());
        builderLog.add("message", logRecord.getMessage());
        builderLog.add("level", logRecord.getLevel().getName());
        arrayBuilderGlobalLogs.add(builderLog.build());
      }
      builder.add("globalErrorLogs", arrayBuilderGlobalLogs.build());
    }
    JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
    for (Map.Entry<CommonJob<?, ?, ?>, LinkedList<JobInfo>> entry : jobs.entrySet()) {
      CommonJob<?, ?, ?> job = entry.getKey();
      JsonObjectBuilder builderJob = Json.createObjectBuilder();
      // The null key is skipped because its log records were already written as "globalErrorLogs".
      if (job == null) continue;
      builderJob.add("id", job.getJobId());
      builderJob.add("db_name", job.getDbName());
      builderJob.add("sid", job.getOracleSid());
      builderJob.add("startTime", job.getStartTime() == null? "":job.getStartTime().toString());
      builderJob.add("currentStage", job.getStageName());
      JsonArrayBuilder jobExecution = Json.createArrayBuilder();
      for (JobInfo jobInfo : entry.getValue()) {
        jobExecution.add(jobInfo.getJson());
      }
      builderJob.add("executions", jobExecution.build());
      arrayBuilder.add(builderJob.build());
    }
    builder.add("jobs", arrayBuilder.build());
    return builder.build();
  }

  @Override
  public synchronized void writeJson() {
    if (globalLogsDir == null) {
      return;
    }
    // Resolves to <globalLogsDir>/cfgtoollogs/patch/auto/examiner.
    Path examiner_dir = Paths.get(globalLogsDir, "cfgtoollogs", "patch", "auto", "examiner");
    try {
      if (Files.notExists(examiner_dir)) {
        Files.createDirectories(examiner_dir);
      }
    } catch (IOException e) {
      // A failed directory creation is only printed to stderr, and the write below is still
      // attempted.
      System.err.println(e.getMessage() + "-" + examiner_dir);
    }
    Path examiner_json = examiner_dir.resolve(fileName);
    // A complete snapshot is built on every call, so the file reflects all events recorded so far.
    Utilities.writeJsonToFile(examiner_json, getJson(), null);
  }

  /**
   * One execution of a job. It starts as running, and once success or failure is set, later events
   * for the job open a new JobInfo instead of changing this one.
   */
  public class JobInfo {
    static final String RUNNING = "running";
    static final String SUCCESS = "success";
    static final String FAILURE = "failure";

    String jobStatus = RUNNING;
    Throwable exception = null;
    ArrayList<LogRecord> logRecords = new ArrayList<>();
    /**
     * Ordered by the first put for each stage, which keeps the stages array in start order.
     */
    final Map<JobStage<?, ?, ?, ?>, StageStatus> stages = new LinkedHashMap<>();
    
    public JsonObject getJson() {
      JsonObjectBuilder builder = Json.createObjectBuilder();
      builder.add("status", jobStatus);
      
      // The cause is included as a formatted trace only when present, and a null message becomes
      // "".
      if (exception != null) {
        JsonObjectBuilder builderException = Json.createObjectBuilder();
        builderException.add("name", exception.getClass().getName());
        builderException.add("cause", exception.getCause() == null? "":
          Utilities.formatTraceAutoPatch(exception.getCause()));
        builderException.add("message", 
            (exception.getMessage() == null ? "" : exception.getMessage()));
        builder.add("exception", builderException.build());
      }
      
      // Stages
      JsonArrayBuilder arrayBuilderStages = Json.createArrayBuilder();
      for (JobStage<?, ?, ?, ?> stage : stages.keySet()) {
        StageStatus stageStatus = stages.get(stage);
        JsonObjectBuilder builderStage = Json.createObjectBuilder();
        builderStage.add("name", stage.getStage().name());
        builderStage.add("status", stageStatus.status);

        Throwable stageException = stageStatus.exception;

        // Each stage error field is added only when its source value is non-null, so a stage may
        // carry any subset of them.
        if (stageException != null) {
          if (stageException.getMessage() != null) {
            builderStage.add("errorMessage", stageException.getMessage());
          }
          if (stageException.getCause() != null) 
            builderStage.add("cause", Utilities.formatTraceAutoPatch(
                                      stageException.getCause()));
          if (stageException.getStackTrace() != null) {
            builderStage.add("stackTrace", printStackTrace(stageException.getStackTrace()));
          }
        }
        arrayBuilderStages.add(builderStage.build());
      }
      builder.add("stages", arrayBuilderStages.build());
      
      // Logs
      JsonArrayBuilder arrayBuilderLogs = Json.createArrayBuilder();
      for (LogRecord logRecord : logRecords) {
        JsonObjectBuilder builderLog = Json.createObjectBuilder();
        builderLog.add("loggerName", logRecord.getLoggerName());
        builderLog.add("message", logRecord.getMessage());
        builderLog.add("level", logRecord.getLevel().getName());
        // For a thrown record only the cause and the stack trace are added; the thrown exception's
        // own message is not.
        Throwable thrown = logRecord.getThrown();
        if (thrown != null) {
          Throwable cause = thrown.getCause();
          if (cause != null) 
            builderLog.add("cause", Utilities.formatTraceAutoPatch(cause));
          StackTraceElement[] stackTrace = thrown.getStackTrace();
          if (stackTrace != null) {
            builderLog.add("stackTrace", printStackTrace(stackTrace));
          }
        }
        arrayBuilderLogs.add(builderLog.build());
      }
      builder.add("errorLogs", arrayBuilderLogs.build());
      
      return builder.build();
    }

    /**
     * Writes one frame per line, each ending in a newline, so an empty array gives "".
     */
    private String printStackTrace(StackTraceElement[] stackTrace) {
      StringBuffer ret = new StringBuffer();
      for (int i = 0; i < stackTrace.length; i++)
        ret.append(stackTrace[i] + "\n");
      return ret.toString();
    }
  }
  // .........................................................................
  // Class holding each stage status
  // .........................................................................
  public class StageStatus {

    /**
     * Holds one of the JobInfo constants and is emitted verbatim as the stage "status".
     */
    String status;
    Throwable exception;

    StageStatus(String status, Throwable exception) {
      this.status = status;
      this.exception = exception;
    }
  }
}
