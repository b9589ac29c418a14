/*
 * Runs one stage's checks in parallel on a fixed-size pool, then waits for them under a per-run
 * timeout and a shared latch before sorting the outcomes. execute submits every CheckTrigger at
 * once with invokeAll and walks the futures in list order, so each index matches its trigger.
 * Failed checks are grouped by container name and returned, along with successful prechecks whose
 * result asks for an always-run fixup. Runtime errors and timeouts go to a shared list and are
 * appended to the failed-checks log. A stopNow call while execute waits makes it return an empty
 * map.
 */
package oracle.upgrade.commons.dbinspector.orchestration.exec.checks;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import oracle.commons.boot.StageMapper;
import oracle.commons.config.Settings;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.COM103;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.commons.dbinspector.tools.CheckTrigger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.WLatch;

public class ChecksExecutor<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, 
                            CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
    extends CommonBackBone<STAGE, CONTEXT, JOB> implements IChecksExecFactory<STAGE> {
  
  private final CONFIG                                                config;
  private final STAGE                                                 stage;
  /**
   * Thread count of the check pool.
   */
  private final int                                                   magicNumber;
  private final List<CheckTrigger<CONFIG, STAGE, CONTEXT, JOB>>       listOfChecks;
  /**
   * Shared counter that execute resets to zero once results are collected.
   */
  private final AtomicLong                                            totalJobs;
  /**
   * Awaited after invokeAll returns; stopNow counts it down once for each check that never
   * started.
   */
  private final WLatch                                                latch;
  /**
   * Caller-owned list that each execute clears and refills with checks that errored or timed out.
   */
  private final List<ResultGear<STAGE>>                               checksWithRuntimeErrors;
  private final Path                                                  logsBase;  
  /**
   * File that receives one "container,check" line per errored check, plus a pointer to the stage
   * logs.
   */
  private final Path                                                  failedChecksLogName;
  private final UpgLogger                                             logger;
  
  private final Language                                              lang;
  /**
   * Per-run limit in minutes for invokeAll, read from Settings.
   */
  private final int                                                   maxCheckTimeOut;
  /**
   * Set by stopNow; execute reads it only after the pool has been shut down.
   */
  private       boolean                                               stopNow;
  /**
   * Created in execute, so a stopNow before that call only sets the flag.
   */
  private       ExecutorService                                       executor;
  
  public ChecksExecutor(final JOB                                             job,
                        final CONFIG                                          config,
                        final STAGE                                           stage,
                        final int                                             magicNumber,
                        final List<CheckTrigger<CONFIG, STAGE, CONTEXT, JOB>> listOfChecks,
                        final AtomicLong                                      totalJobs,
                        final WLatch                                          latch, 
                        final List<ResultGear<STAGE>>                         checksWithRuntimeErrors,
                        final Path                                            logsBase,
                        final Path                                            failedChecksLogName,                        
                        final UpgLogger                                       logger) {
    super(job, logger);
    
    this.logger                     = logger;
    this.lang                       = Language.getInstance();
    this.maxCheckTimeOut            = Settings.getInstance().getSystemChecksAbortTimerAsInt();
    this.stopNow                    = false;
    this.executor                   = null;
    this.config                     = config;
    this.stage                      = stage;
    this.magicNumber                = magicNumber;
    this.listOfChecks               = listOfChecks;
    this.totalJobs                  = totalJobs;
    this.latch                      = latch;
    this.checksWithRuntimeErrors    = checksWithRuntimeErrors;
    this.logsBase                   = logsBase;
    this.failedChecksLogName        = failedChecksLogName;
  }

  @Override
  public Map<String, List<CheckResult<STAGE>>> execute() throws InterruptedException {
    this.logger.info(lang.entxt("START"));
    final List<ResultGear<STAGE>> resultsBucket = new ArrayList<ResultGear<STAGE>>();
    // The pool is named from the lowercased SID plus -puic, and each execute call gets its own.
    this.executor =
        Executors.newFixedThreadPool(this.magicNumber, 
            Utilities.threadPoolFactory(this.config.getSid().toLowerCase() + "-puic"));
    this.logger.infoBoth("DBUI_EXECUTION_RESUME", this.config.getSid(), this.listOfChecks.size(), this.magicNumber);
    final long latchCount = this.latch.getCount();
    this.listOfChecks.forEach(
        e -> this.logger.info(lang.entxt("DBUI_CHECK_ORDERING", 
             e.getCheck().getCheckName(), e.getConName())));
    this.logger.info(lang.entxt("DBUI_INFO_CHECK_TIMEOUT", String.valueOf(this.maxCheckTimeOut)));
    List<Future<ResultGear<STAGE>>> results;
    try {
      // invokeAll blocks until every check ends or the timeout elapses, and cancels any still
      // running at that point. Their futures throw CancellationException below. The returned
      // futures follow listOfChecks order.
      results = 
          this.executor.invokeAll(this.listOfChecks, this.maxCheckTimeOut, TimeUnit.MINUTES);
      this.logger.info(lang.entxt("DBUI_LATCH_AWAITING", latchCount));
      this.latch.await();
      this.logger.info(lang.entxt("DBUI_LATCH_ACQUIRED"));
    } finally {
      this.logger.info(lang.entxt("DBUI_EXECUTOR_SHUTDOWN"));
      // In a finally block, so the pool is stopped on every path, including interruption of
      // invokeAll or await.
      this.executor.shutdownNow();
    }
    // A stopped run reports success and returns an empty map, skipping the error log and the
    // totalJobs reset.
    if (this.stopNow) {
      this.progress.updateProgressStatusSuccess();
      return new HashMap<String, List<CheckResult<STAGE>>>();
    }
    this.logger.info(lang.entxt("DBUI_RESULT_GENERATION"));
    this.checksWithRuntimeErrors.clear();
    final List<ResultGear<STAGE>> allResults = new ArrayList<>();
    // Index i pairs each future with listOfChecks.get(i), which the catch blocks use to name a
    // timed-out check.
    for (int i = 0; i < results.size(); i++) {
      try {
        final ResultGear<STAGE> rg = results.get(i).get();
        allResults.add(rg);
        // Execution errors go to the error list and unsuccessful checks go to the bucket. In the
        // prechecks stage, a successful check whose result asks for an always-run fixup is marked
        // forced and bucketed too. Any other success is only timed.
        if (rg.isExecutionError()) {
          this.checksWithRuntimeErrors.add(rg);          
        } else if (!rg.isSuccessful()) {
          resultsBucket.add(rg);
        } else if (rg.getResult().isAlwaysRunFixup()
            && (this.stage == StageMapper.getCommonStage(StageMapper.CommonStage.PRECHECKS))) {
          rg.getResult().setForced();
          resultsBucket.add(rg);
        }
      } catch (CancellationException ce) {
        final String       checkName   = this.listOfChecks.get(i).getCheck().getCheckName();
        this.logger.error(lang.entxt("DBUI_CHECK_TIMEOUT", 
                 checkName, this.maxCheckTimeOut), ce);
        final CheckResult<STAGE> checkResult = 
            new CheckResult<STAGE>(this.listOfChecks.get(i).getCheck(),
                null, null, null, null, null, null, null);
        final ResultGear<STAGE> resultGear = 
            new ResultGear<STAGE>(false, this.listOfChecks.get(i).getConName(), 
                ce.getMessage(), true, checkResult, checkName, System.currentTimeMillis());
        this.checksWithRuntimeErrors.add(resultGear);
      } catch (ExecutionException ee) {
        this.logger.error(lang.entxt("DBUI_ERROR_RUNNING_CHECK"), ee, 
            lang.txt("DBUI_ERROR_RUNNING_CHECK"));
      }
    }
    // Logs check times in ascending order, showing only those of 1000 or more unless debug is on.
    // Timed-out checks are not in allResults and are never listed.
    allResults.stream()
      .filter(r -> r.getExecutionTime() >= 1000L || 
        Settings.getInstance().isDebug())
      .sorted(Comparator.comparingLong(ResultGear::getExecutionTime))
      .forEach(
          result -> this.logger.info(lang.entxt("DBUI_CHECK_TIME", result.getCheckName(), result.getConName(), result.getExecutionTime())));   
    reportChecksWithErrors(this.checksWithRuntimeErrors, this.failedChecksLogName);
    this.totalJobs.set(0L);
    this.logger.info(lang.entxt("DBUI_CREATING_CHECKLIST", this.config.getSid()));
    final Map<String, List<CheckResult<STAGE>>> checkList = sortAndClassify(resultsBucket);
    this.logger.info(lang.entxt("DBUI_CREATING_CHECKLIST_DONE", this.config.getSid()));
    this.logger.info(lang.entxt("END"));
    this.progress.updateProgressStatusSuccess();
    return checkList;    
  }    
  
  @Override
  public void stopNow() {
    // The flag alone stops nothing here; execute acts on it only after invokeAll and the latch
    // have returned.
    this.stopNow = true;
    if (this.executor != null) {
      // the checks still queued never run: cancelled and counted off, they no longer hold up execute
      for (Runnable queued : this.executor.shutdownNow()) {
        if (queued instanceof Future) {
          ((Future<?>) queued).cancel(false);
        }
        this.latch.countDown();
      }
      this.logger.info(lang.entxt("DBUI_DETAIL1", this.executor.isShutdown()));
      this.logger.info(lang.entxt("DBUI_DETAIL2", this.executor.isTerminated()));
    }     
  }  
  
  /**
   * Groups results by container name, keeping bucket order within each list; the HashMap gives no
   * key order. Results for PDB1, PDB2, PDB1 give two keys, with PDB1 holding two entries. An empty
   * bucket yields an empty map.
   */
  private Map<String, List<CheckResult<STAGE>>> sortAndClassify(
      final List<ResultGear<STAGE>> unSortedResults) {
    Map<String, List<CheckResult<STAGE>>> classifiedResults = new HashMap<String, List<CheckResult<STAGE>>>();
    for (ResultGear<STAGE> crp : unSortedResults) {
      if (!classifiedResults.containsKey(crp.getConName()))
        classifiedResults.put(crp.getConName(), new ArrayList<CheckResult<STAGE>>());
      classifiedResults.get(crp.getConName()).add(crp.getResult());
    } 
    return classifiedResults;
  }  
  
  /**
   * Does nothing for an empty list. Otherwise appends a line for each errored check that the file
   * does not already hold, then one pointer to the stage's log files.
   */
  private void reportChecksWithErrors(
      final List<ResultGear<STAGE>> xxChecks,
      final Path failedChecksLog) {    
    if (xxChecks.size() == 0)
      return;
    final List<String> fileList = new ArrayList<String>();
    // If the existing file can't be read, a warning is logged and every entry is written, so
    // repeated lines can appear.
    if (Files.exists(failedChecksLog))
      try {
        fileList.addAll(Utilities.readFileToAry(failedChecksLog));
      } catch (COM103 e) {
        this.logger.warn(lang.entxt("UNEXPECTED_ERR"), e);
      }       
    // Append mode keeps the entries from earlier runs.
    try (final FileWriter fw = new FileWriter(failedChecksLog.toFile(), true)) {
      for (ResultGear<STAGE> rg : xxChecks) {
        final CheckResult<STAGE> cr = rg.getResult();
        final String conName = rg.getConName();
        final String errorMessage = rg.getErrorMessage();
        final String trace = 
            lang.entxt("DBUI_XXCHECK", conName, cr.getCheckName(), cr.getSeverity(), errorMessage);
        this.logger.error(trace, trace);
        // Container PDB1 and check X give the line "PDB1,X"; fileList holds only lines read before
        // this call.
        final String lineToWrite = conName + "," + cr.getCheckName();
        if (!fileList.contains(lineToWrite.trim()))
          fw.write(lineToWrite + Constants.NEW_LINE); 
      } 
      // Path.endsWith matches whole name elements, so only a file named exactly
      // failed_prechecks.log gets the prechecks pointer; any other name gets the postchecks one.
      // The pointer is written on every call.
      if (failedChecksLog.endsWith("failed_prechecks.log")) {
        fw.write(lang.entxt("DBUI_LOG_POINTER", "[" + this.logsBase + File.separator + "prechecks_***.log]")                
                  + Constants.NEW_LINE);
      } else {
        fw.write(lang.entxt("DBUI_LOG_POINTER", "[" + this.logsBase + File.separator + "postchecks_***.log]")                
                  + Constants.NEW_LINE);
      }
    } catch (IOException e) {
      this.logger.errorBoth(e, "CREATE_FILE_ERROR", failedChecksLog);
    } 
  }   

}
