/*
 * Runs fixups in ordered batches. setup sorts them with FixupTriggerComparator, cuts the sorted
 * list into runs of neighbours that compare equal, and sizes the shared latch and job counter.
 * execute runs the batches one after another, each on its own executor: single-threaded for serial
 * batches, a bounded pool for parallel ones. Every future goes into one list. After the last
 * batch, futures reporting a runtime error are grouped by container name and sent to progress.
 * setup must precede execute. stopNow cancels the current batch's queued fixups and skips later
 * batches.
 */
package oracle.upgrade.commons.dbinspector.orchestration.exec.fixups;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.COM116;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.commons.dbinspector.tools.FixUpTrigger;
import oracle.upgrade.commons.dbinspector.tools.FixupTriggerComparator;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.WLatch;

public class FixUpsRunner<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods,
                          CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>>
    extends CommonBackBone<STAGE, CONTEXT, JOB> implements Stoppable {
  
  private final CONFIG                        config;
  private final STAGE                         stage;  
  private final IDbiUtils<CONFIG, STAGE, 
        CONTEXT, JOB>                         dbiUtils;
  private final WLatch                        latch;
  private final AtomicLong                    totalJobs;
  private final UpgLogger                     logger;  
  
  /**
   * Set by stopNow; checked before each batch and again after all of them.
   */
  protected     boolean                       stopNow;
  /**
   * Replaced by each batch, so stopNow reaches only the batch running at that moment.
   */
  protected     ExecutorService               executor;
  /**
   * Filled by setup and never cleared.
   */
  private final List<FixupBatch<STAGE, 
        CONTEXT, JOB>>                        fixupBatches;
  private final Language                      lang;
  /**
   * Maps a container name to the names of fixups with runtime errors; rebuilt on each evaluation.
   */
  private final Map<String, List<String>>     fixupsWithRuntimeErrors;  
     
  @SuppressWarnings("CPD-START")
  public FixUpsRunner(final CONFIG                              config,
                      final JOB                                 job,             
                      final STAGE                               stage,
                      final IDbiUtils<CONFIG, STAGE, 
                         CONTEXT, JOB>                         dbiUtils,
                      final WLatch                              latch, 
                      final AtomicLong                          totalJobs,
                      final UpgLogger                           logger) {
    super(job, logger);
    this.stopNow                = false;
    this.executor               = null;
    this.fixupBatches           = new ArrayList<FixupBatch<STAGE, CONTEXT, JOB>>();
    this.lang                   = Language.getInstance();
    this.fixupsWithRuntimeErrors= new ConcurrentHashMap<String, List<String>>();
    this.logger                 = logger;
    this.latch                  = latch;
    this.totalJobs              = totalJobs;
    this.config                 = config;
    this.stage                  = stage;
    this.dbiUtils               = dbiUtils;
  }
  
  /**
   * Sorting puts fixups the comparator treats as equal next to each other, and each run of equal
   * neighbours becomes one batch. If A and B compare equal and C differs, the batches are [A, B]
   * and [C].
   */
  public void setup(final List<FixUpTrigger<STAGE, CONTEXT, JOB>> fixUpsToRun) throws CommonException {
    final FixupTriggerComparator<STAGE> fixupComparator = 
        new FixupTriggerComparator<STAGE>(this.config, this.stage, this.dbiUtils);
    final List<FixUpTrigger<STAGE, CONTEXT, JOB>> sortedFixups = 
            fixUpsToRun.stream()
                .sorted(fixupComparator)
                .collect(Collectors.toList());
    
    List<FixUpTrigger<STAGE, CONTEXT, JOB>> batch = null;
    
    for (int i = 0; i < sortedFixups.size(); i++) {
      final FixUpTrigger<STAGE, CONTEXT, JOB> thisFixup = sortedFixups.get(i);
      final FixUpTrigger<STAGE, CONTEXT, JOB> previousFixup = i > 0 ? sortedFixups.get(i - 1) : null;
      // Only the immediate predecessor is compared, which relies on the sort having grouped equal
      // fixups together.
      final boolean newBatch = previousFixup == null ? true : fixupComparator.compare(thisFixup, previousFixup) != 0;
      if (newBatch) {
        if (batch != null && batch.size() > 0) {
          this.fixupBatches.add(new FixupBatch<STAGE, CONTEXT, JOB>(batch));
        }        
        batch = new ArrayList<FixUpTrigger<STAGE, CONTEXT, JOB>>();
      }
      batch.add(thisFixup);
    }
    
    // Closes the last batch, which the loop never flushes.
    if (batch != null && batch.size() > 0) {
      this.fixupBatches.add(new FixupBatch<STAGE, CONTEXT, JOB>(batch));
    }
    
    long totalBatchSize = 
        this.fixupBatches.stream()
            .map(FixupBatch::getFixups)
            .mapToInt(List::size)
            .sum();
    
    // Confirms batching neither lost nor duplicated a fixup. Since fixupBatches is never cleared,
    // a second setup after a non-empty first one also fails here.
    if (totalBatchSize != fixUpsToRun.size()) {
      throw new COM116("totalBatchSize != fixUpsToRun.size()");
    }
    
    final StringBuilder sb = new StringBuilder(Constants.NEW_LINE);
    int i = 0;
    for (FixupBatch<STAGE, CONTEXT, JOB> fixupBatch : this.fixupBatches) {
      if (fixupBatch.getFixups().size() == 0) {
        continue;
      }      
      // The first fixup's serial flag labels the whole batch, just as it decides the executor in
      // executeBatch.
      final boolean isSerial = fixupBatch.getFixups().get(0).isSerialFixUp();
      sb
        .append("Batch #[").append(i++).append("] [")
        .append(isSerial ? "SERIAL" : "PARALLEL").append("]")
        .append(Constants.NEW_LINE);
      fixupBatch.getFixups().forEach(fixup -> sb.append(fixup.toString()).append(Constants.NEW_LINE));
    }
    
    if (fixUpsToRun.size() > 0) {
      this.logger.info(lang.entxt("NFUE_MSG_1", sb.toString()));
    } else {
      this.logger.info(lang.entxt("NFUE_MSG_2"));
    }    
    // Latch and counter are sized to the full fixup count across all batches.
    this.latch.reset(fixUpsToRun.size());
    this.totalJobs.set(fixUpsToRun.size());    
  }
  
  /**
   * Futures come from CompletionService.take and are already done, so get does not block. Each
   * runtime error is filed under its container and raises a progress error naming the fixup.
   * Fixups that threw are only logged as warnings.
   */
  private void evaluateFixUpsExecution(final List<Future<FixupResult>> fixUpsExecutionResults) throws InterruptedException {
    this.fixupsWithRuntimeErrors.clear();
    for (Future<FixupResult> fx : fixUpsExecutionResults) {
      try {
        final FixupResult fixupResult = fx.get();
        if (fixupResult.isRuntimeError()) {
          final String conName = fixupResult.getConName();
          if (!this.fixupsWithRuntimeErrors.containsKey(conName)) {
            this.fixupsWithRuntimeErrors.put(conName, new ArrayList<String>());
          }
          this.fixupsWithRuntimeErrors.get(conName).add(fixupResult.getCheckName()); 
          this.progress.updateProgressStatusError("", lang.txt("DB_FIXUP_REASON",
            "", lang.txt("FAILED_FIXUPS"), "[" + fixupResult.getCheckName() + "]"),
                lang.txt("MANUAL"), lang.txt("RETURN_ERROR"), false, lang.txt("NONE"));
        }
      } catch (ExecutionException e) {
        this.logger.warn(e.getMessage(), e);
      }
    }    
  }
  
  
  /**
   * executeBatch returns only once its batch is done, so batch i+1 never starts before batch i
   * ends.
   */
  private void executeBatches(final int magicNumber, 
      final List<Future<FixupResult>> fixUpsExecutionResults) throws InterruptedException {
    for (int i = 0; i < this.fixupBatches.size(); i++) {
      executeBatch(magicNumber, fixUpsExecutionResults, 
          this.fixupBatches.get(i).getFixups(), i);
    }
  }
  
  private void executeBatch(final int magicNumber,
      final List<Future<FixupResult>> fixUpsExecutionResults,
      final List<FixUpTrigger<STAGE, CONTEXT, JOB>> fixups,
      final int level) throws InterruptedException {
    // A stop skips this batch and, since the flag stays set, every later one.
    if (fixups.size() == 0 || stopNow) {
      return;
    }
    final FixUpTrigger<STAGE, CONTEXT, JOB> firstFixup = fixups.get(0);
    final boolean isSerial = firstFixup.isSerialFixUp();
    if (isSerial) {
      final String prefix = this.config.getSid().toLowerCase() + "-suifx";
      this.executor = Executors.newSingleThreadExecutor(Utilities.threadPoolFactory(prefix));
      this.logger.info(lang.entxt("DBUI_FIXUPS_SERIAL", fixups.size()));       
    } else {
      final String prefix = this.config.getSid().toLowerCase() + "-puifxl" + level;
      final Function<Integer, Integer> parallelFactorFunc = firstFixup.getParallelFactor();
      // Threads are the fixup's parallel factor applied to magicNumber, capped at the batch size:
      // a factor of 8 with 3 fixups gives 3 threads. A result below 1 makes newFixedThreadPool
      // throw IllegalArgumentException.
      final int threadsNumber = Math.min(parallelFactorFunc.apply(magicNumber), fixups.size());
      this.executor = Executors.newFixedThreadPool(threadsNumber, 
              Utilities.threadPoolFactory(prefix));
      this.logger.info(lang.entxt("DBUI_FIXUPS_PARALLEL", fixups.size(), threadsNumber, level));
    }   
    // The completion service hands back futures as fixups finish, so results are appended in
    // completion order, not batch order.
    final CompletionService<FixupResult> completionService = 
            new ExecutorCompletionService<FixupResult>(this.executor);
    for (FixUpTrigger<STAGE, CONTEXT, JOB> fx : fixups) {
      completionService.submit(fx);
    }
    try {
      // Taking one future per submitted fixup waits for the whole batch, including fixups
      // cancelled by stopNow.
      for (int i = 0; i < fixups.size(); i++) {
        fixUpsExecutionResults.add(completionService.take());
      }      
    } finally {
      // shutdown lets running tasks finish and releases the threads once the batch is drained.
      this.executor.shutdown();
    }
  }
  
  /**
   * magicNumber is the base for each parallel batch's thread count. A stop before or during the
   * batches reports success without resetting totalJobs or evaluating results.
   */
  public void execute(final int magicNumber) throws InterruptedException {    
    if (stopNow) {
      this.progress.updateProgressStatusSuccess();
      return;
    }
    final List<Future<FixupResult>> fixUpsExecutionResults = new ArrayList<Future<FixupResult>>();
    executeBatches(magicNumber, fixUpsExecutionResults);
    if (stopNow) {
      this.progress.updateProgressStatusSuccess();
      return;
    }    
    this.totalJobs.set(0L);
    evaluateFixUpsExecution(fixUpsExecutionResults);
    this.progress.updateProgressStatusSuccess();
  }

  @Override
  public final void stopNow() {
    // shutdownNow also interrupts fixups that are already running.
    this.stopNow = true;
    if (this.executor != null) {
      // the fixups still queued never run: cancelled, they complete, so the batch waiting for them ends
      for (Runnable queued : this.executor.shutdownNow()) {
        if (queued instanceof Future) {
          ((Future<?>) queued).cancel(false);
        }
      }
      this.logger.info(lang.entxt("DBUI_DETAIL1", this.executor.isShutdown()));
      this.logger.info(lang.entxt("DBUI_DETAIL2", this.executor.isTerminated()));
    }      
  }
  
  /**
   * Returns the live map, which the next evaluation clears and refills.
   */
  public final Map<String, List<String>> getFixupsWithRuntimeErrors() {
    return this.fixupsWithRuntimeErrors;
  }  

}
